package com.leo.privacyshare.basedetail;

import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.widget.dialog.ConfirmDialog;

final class BaseItemListFragment$8 implements ConfirmDialog.Listener {
    final BaseItemListFragment fragment;

    BaseItemListFragment$8(BaseItemListFragment baseItemListFragment) {
        this.fragment = baseItemListFragment;
    }

    @Override
    public final void onResult(int i) {
        if (i == 1) {
            BaseItemListFragment.uploadItem(this.fragment);
            // This flag tells the dismiss listener that the dialog closed by sharing, so no close
            // event is logged.
            this.fragment.hasPendingAction = true;
            Analytics.onEvent("base_share_dialog_share");
        }
    }
}
