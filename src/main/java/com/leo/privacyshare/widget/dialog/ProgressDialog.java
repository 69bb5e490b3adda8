/*
 * Holds a titled BaseDialog's progress bar, which callers advance through setProgress.
 */
package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.widget.ProgressBar;

import com.leo.privacyshare.R;

/**
 * A title over a bar that fills from 0 to 100.
 */
public class ProgressDialog extends BaseDialog {
    private final ProgressBar progressBar;

    public ProgressDialog(Context context) {
        super(context, R.layout.shared_dialog_progress);
        progressBar = findViewById(R.id.dialog_progress);
    }

    /**
     * ProgressBar clamps the value to its range, so values past the end show a full bar.
     */
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }
}
