package com.leo.privacyshare.basedetail;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.account.protocol.AccountManager;

final class BaseItemListFragment$3 extends XbaseSubscriber {
    final BaseItemListFragment fragment;
    final BaseItem val$item;

    BaseItemListFragment$3(BaseItemListFragment baseItemListFragment, BaseItem baseItem) {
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
        // The item menu opens only on success and only for items the current user does not own.
        // ownerId and getUser() must be non-null here.
        if (okJson.ok && !this.val$item.ownerId.equals(AccountManager.getInstance().getUser().getUserId())) {
            BaseItemListFragment.openItemMenu(this.fragment, this.val$item);
        }
    }
}
