package com.leo.privacyshare.basedetail;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;

final class BaseItemListFragment$19 extends XbaseSubscriber {
    final BaseItemListFragment fragment;
    final BaseItem val$item;

    BaseItemListFragment$19(BaseItemListFragment baseItemListFragment, BaseItem baseItem) {
        this.fragment = baseItemListFragment;
        this.val$item = baseItem;
    }

    @Override
    public final void onError(Throwable th) {
        super.onError(th);
    }

    @Override
    public final void onNext(Object obj) {
        OkJson okJson = (OkJson) obj;
        super.onNext(okJson);
        // A failed response clears the item's pending flag. A success leaves the flag set, and
        // onError here does not touch it.
        if (!okJson.ok) {
            this.val$item.pending = false;
        }
    }
}
