package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * A question with a confirm and a cancel button (or the confirm button alone). A tap on either
 * tells the listener and closes the dialog.
 */
public class ConfirmDialog extends BaseDialog implements View.OnClickListener {
    private final TextView contentView;
    private final TextView confirmButton;
    private final TextView cancelButton;
    private Listener listener;

    public interface Listener {
        /** which: 1 for confirm, 0 for cancel. */
        void onClick(int which);
    }

    public ConfirmDialog(Context context) {
        super(context, R.layout.shared_dialog_confirm);
        contentView = findViewById(R.id.dialog_content);
        confirmButton = findViewById(R.id.dialog_confirm);
        cancelButton = findViewById(R.id.dialog_cancel);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onClick(v == confirmButton ? 1 : 0);
        }
        dismiss();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setContentText(String content) {
        contentView.setText(content);
        contentView.setVisibility(View.VISIBLE);
    }

    public void setConfirmText(String text) {
        confirmButton.setText(text);
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    /** With true, only the confirm button shows. */
    public void setSingleButton(boolean single) {
        cancelButton.setVisibility(single ? View.GONE : View.VISIBLE);
    }
}
