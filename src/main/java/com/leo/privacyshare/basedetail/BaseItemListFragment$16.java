package com.leo.privacyshare.basedetail;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.ToastUtils;

/**
 * Handles the delete result for the item at val$position. A "404" reason is treated like success
 * and removes the item locally. "401" and any other failure keep the item and show different
 * toasts.
 */
final class BaseItemListFragment$16 extends XbaseSubscriber {
    final BaseItemListFragment fragment;
    final int val$position;

    BaseItemListFragment$16(BaseItemListFragment baseItemListFragment, int i) {
        this.fragment = baseItemListFragment;
        this.val$position = i;
    }

    @Override
    public final void onNext(Object obj) {
        OkJson okJson = (OkJson) obj;
        super.onNext(okJson);
        if (okJson.ok) {
            BaseItemListFragment.removeItem(this.fragment, this.val$position);
        } else if ("401".equals(okJson.reason)) {
            ToastUtils.show(R.string.i_error_removing);
        } else if ("404".equals(okJson.reason)) {
            BaseItemListFragment.removeItem(this.fragment, this.val$position);
        } else {
            ToastUtils.show(R.string.delete_fail);
        }
    }
}
