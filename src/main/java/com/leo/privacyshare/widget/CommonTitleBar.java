/*
 * Inflates its own layout into itself and offers setters for the title text and for the option
 * button's icon, visibility and click handler. The default back action works only when the view's
 * context is an Activity; anywhere else it does nothing until setBackViewListener replaces it.
 */
package com.leo.privacyshare.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * The title bar of a screen: a back button (which closes the screen unless given another
 * listener), the title and an optional option button.
 */
public class CommonTitleBar extends LinearLayout {
    private final View backView;
    private final TextView titleView;
    private final ImageView optionView;

    /**
     * Adds no methods, so any click listener can become one; it only names the role at
     * setOptionListener.
     */
    public interface OptionListener extends OnClickListener {
    }

    public CommonTitleBar(final Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates with this bar as the root, so the layout's views become the bar's own children.
        inflate(context, R.layout.shared_title_bar, this);
        backView = findViewById(R.id.title_bar_back);
        titleView = findViewById(R.id.title_bar_title);
        optionView = findViewById(R.id.title_bar_option);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A context that only wraps an Activity fails this check, and back then does
                // nothing.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    public void setBackViewListener(OnClickListener listener) {
        // Replaces the default finish action entirely.
        backView.setOnClickListener(listener);
    }

    public void setOptionImage(int resId) {
        optionView.setImageResource(resId);
    }

    public void setOptionImageVisibility(int visibility) {
        optionView.setVisibility(visibility);
    }

    public void setOptionListener(OptionListener listener) {
        optionView.setOnClickListener(listener);
    }
}
