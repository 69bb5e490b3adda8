package com.leo.privacyshare.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

/**
 * Shows an ad, bound into its container by the ad loader, for a given time.
 */
public class AdDialog extends Dialog {
    private final FrameLayout adContainer;

    public AdDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        adContainer = new FrameLayout(context);
        setContentView(adContainer);
    }

    public ViewGroup getAdContainer() {
        return adContainer;
    }

    /**
     * Shows the dialog and closes it after duration milliseconds.
     */
    public void showAd(long duration) {
        show();
        adContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isShowing()) {
                    dismiss();
                }
            }
        }, duration);
    }
}
