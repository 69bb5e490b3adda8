/*
 * setProgress stores the value and invalidates; onDraw then measures the ring from the current
 * view size and draws a full track, with the progress arc drawn over it.
 */
package com.leo.privacyshare.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.leo.privacyshare.R;

/**
 * A ring that fills clockwise from the top as the progress (0 to 100) grows.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ring = new RectF();
    private int progress = 0;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a tenth of the shorter side, and the oval is inset by half of it so the
        // stroke stays inside the view: at 100 px the stroke is 10 px and the oval runs from 5 to
        // 95.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        ring.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.viewer_progress_track));
        canvas.drawOval(ring, paint);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.viewer_progress));
        // -90 degrees starts at twelve o'clock; progress 25 sweeps 90 degrees.
        canvas.drawArc(ring, -90, progress * 360f / 100, false, paint);
    }
}
