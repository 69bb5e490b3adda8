package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.leo.privacyshare.R;

/**
 * The prompt to rate the app: a title, a text and two buttons, "later" and "rate", whose
 * listeners decide what follows.
 */
public class InviteDialog extends BaseDialog {
    private final TextView contentView;

    public InviteDialog(Context context) {
        super(context, R.layout.feed_dialog_invite);
        contentView = findViewById(R.id.dialog_content);
    }

    public void setContentText(String content) {
        contentView.setText(content);
    }

    public void setButtonListeners(View.OnClickListener laterListener, View.OnClickListener rateListener) {
        findViewById(R.id.invite_later).setOnClickListener(laterListener);
        findViewById(R.id.invite_rate).setOnClickListener(rateListener);
    }
}
