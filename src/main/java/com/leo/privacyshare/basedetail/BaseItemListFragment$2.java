package com.leo.privacyshare.basedetail;

import android.widget.Toast;

import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.NetworkUtils;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;

/**
 * Confirm-dialog listener for downloading val$item. Only result 1 acts.
 */
final class BaseItemListFragment$2 implements ConfirmDialog.Listener {
    final String val$content;
    final BaseItemListFragment fragment;
    final BaseItem val$item;

    BaseItemListFragment$2(BaseItemListFragment baseItemListFragment, BaseItem baseItem, String str) {
        this.fragment = baseItemListFragment;
        this.val$item = baseItem;
        this.val$content = str;
    }

    @Override
    public final void onResult(int i) {
        if (i == 1) {
            // Starts the download first, then shows the progress dialog at 0 if it exists and is
            // not already showing.
            if (NetworkUtils.isConnected()) {
                BaseItemListFragment.downloadContent(this.fragment, this.val$item, this.val$content);
                if (this.fragment.progressDialogRef != null && !this.fragment.progressDialogRef.isShowing()) {
                    this.fragment.progressDialogRef.show();
                    this.fragment.progressDialogRef.setProgress(0);
                    return;
                }
                return;
            }
            // Without a connection, one toast is created on the first failure and reused on later
            // taps.
            if (this.fragment.failToast == null) {
                this.fragment.failToast = Toast.makeText(this.fragment.getActivity(), R.string.nonetwork_error, 0);
            }
            this.fragment.failToast.show();
        }
    }
}
