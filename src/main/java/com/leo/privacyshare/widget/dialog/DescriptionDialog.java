package com.leo.privacyshare.widget.dialog;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.leo.privacyshare.R;

/**
 * A text field under a title, with a cancel and a save button. The buttons only tell the
 * listener (0 cancel, 1 save); the listener decides when the dialog closes.
 */
public class DescriptionDialog extends BaseDialog implements View.OnClickListener {
    private final EditText editText;
    private OnActionListener listener;

    public interface OnActionListener {
        void onSelect(int which);
    }

    public DescriptionDialog(Context context) {
        super(context, R.layout.feed_dialog_description);
        editText = findViewById(R.id.description_edit);
        findViewById(R.id.description_cancel).setOnClickListener(this);
        findViewById(R.id.description_save).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onSelect(v.getId() == R.id.description_save ? 1 : 0);
        }
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public EditText getEditText() {
        return editText;
    }

    public void setEditHeight(int height) {
        editText.getLayoutParams().height = height;
        editText.requestLayout();
    }

    public void setHintRes(int resId) {
        editText.setHint(resId);
    }
}
