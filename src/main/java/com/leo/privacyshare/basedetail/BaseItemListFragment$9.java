package com.leo.privacyshare.basedetail;

import android.content.DialogInterface;

import com.leo.privacyshare.sdk.Analytics;

final class BaseItemListFragment$9 implements DialogInterface.OnDismissListener {
    final BaseItemListFragment fragment;

    BaseItemListFragment$9(BaseItemListFragment baseItemListFragment) {
        this.fragment = baseItemListFragment;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        // The close event is logged only when no share was confirmed. The flag is then cleared for
        // the next dialog.
        if (!this.fragment.hasPendingAction) {
            Analytics.onEvent("base_share_dialog_close");
        }
        this.fragment.hasPendingAction = false;
    }
}
