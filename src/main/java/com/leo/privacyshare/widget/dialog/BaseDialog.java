package com.leo.privacyshare.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * The app's dialogs: a layout of their own with a title (hidden until set), which the back key
 * may be kept from closing.
 */
class BaseDialog extends Dialog {
    private final TextView titleView;
    private boolean backCancelable = true;

    BaseDialog(Context context, int layoutRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(layoutRes);
        titleView = findViewById(R.id.dialog_title);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    /** Whether the back key closes the dialog; a touch outside is set apart, by setCanceledOnTouchOutside. */
    public void setBackCancelable(boolean cancelable) {
        backCancelable = cancelable;
    }

    @Override
    public void onBackPressed() {
        if (backCancelable) {
            super.onBackPressed();
        }
    }
}
