package com.leo.privacyshare.basedetail;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;

/**
 * Handles the result of a content report upload. The item is marked reported only when the server
 * answers ok; a failure leaves it unchanged.
 */
final class BaseItemListFragment$14$1 extends XbaseSubscriber {
    final BaseItemListFragment$14 parent;
    final BaseItem val$item;

    BaseItemListFragment$14$1(BaseItemListFragment$14 parent, BaseItem baseItem) {
        this.parent = parent;
        this.val$item = baseItem;
    }

    @Override
    public final void onNext(Object obj) {
        OkJson okJson = (OkJson) obj;
        super.onNext(okJson);
        if (okJson.ok) {
            BaseItemListFragment.markReported(this.parent.fragment, this.val$item);
        }
    }
}
