package com.leo.privacyshare.widget;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.DensityUtils;

/**
 * The upload button's choices, shown from a layout whose views upload_first and upload_second
 * start the listener's first and second actions.
 */
public class UploadPopup implements View.OnClickListener, PopupWindow.OnDismissListener {
    private UploadPopupListener listener;
    private PopupWindow popup;

    public interface UploadPopupListener {
        void firstItemAction();

        void secondItemAction();

        void thirdItemAction();

        void onDisplay();

        void onDismiss();
    }

    public void setListener(UploadPopupListener listener) {
        this.listener = listener;
    }

    /**
     * Shows layoutRes at the bottom of root, lined up with the anchor's right edge and bottomDp
     * above the bottom.
     */
    public void show(Activity activity, View root, View anchor, int layoutRes, int bottomDp) {
        View content = LayoutInflater.from(activity).inflate(layoutRes, null);
        content.findViewById(R.id.upload_first).setOnClickListener(this);
        content.findViewById(R.id.upload_second).setOnClickListener(this);
        popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A background lets a tap outside close the popup.
        popup.setBackgroundDrawable(ContextCompat.getDrawable(activity, R.color.upload_popup_background));
        popup.setOutsideTouchable(true);
        popup.setOnDismissListener(this);
        popup.showAtLocation(root, Gravity.BOTTOM | Gravity.RIGHT, root.getWidth() - anchor.getRight(),
                DensityUtils.dp2px(activity, bottomDp));
        listener.onDisplay();
    }

    @Override
    public void onClick(View v) {
        popup.dismiss();
        if (v.getId() == R.id.upload_first) {
            listener.firstItemAction();
        } else {
            listener.secondItemAction();
        }
    }

    @Override
    public void onDismiss() {
        listener.onDismiss();
    }
}
