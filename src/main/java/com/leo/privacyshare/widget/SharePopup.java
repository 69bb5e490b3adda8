/*
 * Inflates the share layout and makes itself the click handler of all its buttons, then sends each
 * click to whichever of its two listener types is set. Setting one listener clears the other and
 * switches which buttons show, so only one mode is active at a time. The popup is focusable, and
 * show() places it at the bottom of the anchor's window.
 */
package com.leo.privacyshare.widget;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.leo.privacyshare.R;

/**
 * The share targets, shown at the bottom of the anchor's window. An item is shared to Facebook,
 * WhatsApp or any app (ShareListener); a base's invitation is shared as a link or to any app
 * (Listener). The listener set last picks the targets shown.
 */
public class SharePopup extends PopupWindow implements View.OnClickListener {
    private final View anchor;
    private ShareListener shareListener;
    private Listener listener;

    public interface ShareListener {
        void shareToFacebook();

        void shareToWhatsapp();

        void shareToMore();
    }

    public interface Listener {
        void onClose();

        void onShareSystem();

        void onShareLink();
    }

    public SharePopup(View anchor) {
        super(LayoutInflater.from(anchor.getContext()).inflate(R.layout.feed_popup_share, null),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.anchor = anchor;
        setOutsideTouchable(true);
        // Every button gets this popup as its handler, and onClick tells them apart by id.
        int[] ids = {R.id.share_facebook, R.id.share_whatsapp, R.id.share_link, R.id.share_more, R.id.share_close};
        for (int id : ids) {
            getContentView().findViewById(id).setOnClickListener(this);
        }
    }

    public void setShareListener(ShareListener shareListener) {
        this.shareListener = shareListener;
        // Clearing the other listener keeps onClick from sending clicks to the mode that is no
        // longer shown.
        listener = null;
        showTargets(true);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
        shareListener = null;
        showTargets(false);
    }

    private void showTargets(boolean item) {
        // Item mode shows Facebook and WhatsApp and hides the link button; invitation mode does
        // the reverse. More and close show in both.
        int itemTargets = item ? View.VISIBLE : View.GONE;
        getContentView().findViewById(R.id.share_facebook).setVisibility(itemTargets);
        getContentView().findViewById(R.id.share_whatsapp).setVisibility(itemTargets);
        getContentView().findViewById(R.id.share_link).setVisibility(item ? View.GONE : View.VISIBLE);
    }

    public void show() {
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // With an invitation Listener set, close only calls onClose, so that listener must
        // dismiss; otherwise the popup dismisses itself. With neither listener set, every button
        // but close does nothing.
        if (id == R.id.share_close) {
            if (listener != null) {
                listener.onClose();
            } else {
                dismiss();
            }
        } else if (shareListener != null) {
            // In item mode the link button is hidden, so only these three targets are handled.
            if (id == R.id.share_facebook) {
                shareListener.shareToFacebook();
            } else if (id == R.id.share_whatsapp) {
                shareListener.shareToWhatsapp();
            } else if (id == R.id.share_more) {
                shareListener.shareToMore();
            }
        } else if (listener != null) {
            // In invitation mode, more maps to onShareSystem, and Facebook and WhatsApp taps are
            // ignored.
            if (id == R.id.share_link) {
                listener.onShareLink();
            } else if (id == R.id.share_more) {
                listener.onShareSystem();
            }
        }
    }
}
