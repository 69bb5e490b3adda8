/*
 * Draws a repeating strip of one bitmap along the bottom edge of the view, as wide as the view and
 * as high as the bitmap, using a paint whose shader tiles a bitmap loaded from a drawable resource
 * when the view is built.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.leo.privacyshare.R;

public class LongPictureSignView extends View {
    Bitmap mBitmap = null;
    BitmapShader mBitmapShader = null;
    Paint mPaint = null;

    public LongPictureSignView(Context context) {
        super(context);
        init();
    }

    public LongPictureSignView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LongPictureSignView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The cast needs the resource to be a BitmapDrawable; any other drawable type throws here,
        // inside the constructor.
        mBitmap = ((BitmapDrawable)getResources().getDrawable(R.drawable.x_navi_icon)).getBitmap();
        // REPEAT on both axes tiles the bitmap across the full width of the rectangle drawn in
        // onDraw.
        mBitmapShader = new BitmapShader(mBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setShader(mBitmapShader);
    }
    @Override
    protected void onDraw(Canvas canvas) {
        if(mBitmap!=null) {
            int width = getWidth();
            int height = getHeight();
            // Example: a view 100 px high with a bitmap 12 px high fills rows 88 to 100. The canvas
            // moves to the top of the strip, so the tiles start there and show the whole bitmap.
            canvas.save();
            canvas.translate(0, height - mBitmap.getHeight());
            canvas.drawRect(0, 0, width, mBitmap.getHeight(), mPaint);
            // Restoring undoes the translation so later drawing on this canvas is not shifted.
            canvas.restore();
        }
    }

}
