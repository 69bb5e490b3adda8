package com.leo.privacyshare.basedetail;

import com.leo.privacyshare.base.download.DownloadManager;
import com.leo.privacyshare.widget.dialog.ProgressDialog;

/**
 * Progress dialog listener for download task val$taskId. Result 1 cancels the task.
 */
final class BaseItemListFragment$4 implements ProgressDialog.Listener {
    final BaseItemListFragment fragment;
    final String val$taskId;

    BaseItemListFragment$4(BaseItemListFragment baseItemListFragment, String str) {
        this.fragment = baseItemListFragment;
        this.val$taskId = str;
    }

    @Override
    public final void onResult(int i) {
        if (i == 1) {
            // reloadDelayed runs before the cancel. Progress is reset to 0 before dismissal, so
            // the dialog is empty when it is next shown.
            BaseItemListFragment.reloadDelayed(this.fragment, true);
            DownloadManager.getInstance().cancel(this.val$taskId);
            this.fragment.progressDialogRef.setProgress(0);
            this.fragment.progressDialogRef.dismiss();
        }
    }
}
