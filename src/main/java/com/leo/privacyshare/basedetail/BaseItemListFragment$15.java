package com.leo.privacyshare.basedetail;

import android.view.View;
import android.widget.AdapterView;

import com.leo.privacyshare.sdk.Analytics;

/**
 * Owner menu listener for the item at val$position, which is captured when the menu opens.
 */
final class BaseItemListFragment$15 implements AdapterView.OnItemClickListener {
    final BaseItemListFragment fragment;
    final int val$position;

    BaseItemListFragment$15(BaseItemListFragment baseItemListFragment, int i) {
        this.fragment = baseItemListFragment;
        this.val$position = i;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        // The cast runs before the switch, so even the message option needs a BaseItem at this
        // position.
        BaseItem baseItem = (BaseItem) this.fragment.items.get(this.val$position);
        // Position 0 calls setExpire with -1 and position 1 sends a message. Positions 2 and 3
        // pass 7 and 30, and position 4 passes 0, which analytics logs as "forever". Other
        // positions do nothing but still close the menu.
        switch (i) {
            case 0:
                BaseItemListFragment.setExpire(this.fragment, baseItem.resourceId, -1, this.fragment.shareBaseBean.getId(), baseItem.ownerId, this.val$position);
                break;
            case 1:
                BaseItemListFragment.sendMessage(this.fragment, this.val$position);
                Analytics.onEvent("content_message");
                break;
            case 2:
                BaseItemListFragment.setExpire(this.fragment, baseItem.resourceId, 7, this.fragment.shareBaseBean.getId(), baseItem.ownerId, this.val$position);
                Analytics.onEvent("content_fribi", "7");
                break;
            case 3:
                BaseItemListFragment.setExpire(this.fragment, baseItem.resourceId, 30, this.fragment.shareBaseBean.getId(), baseItem.ownerId, this.val$position);
                Analytics.onEvent("content_fribi", "30");
                break;
            case 4:
                BaseItemListFragment.setExpire(this.fragment, baseItem.resourceId, 0, this.fragment.shareBaseBean.getId(), baseItem.ownerId, this.val$position);
                Analytics.onEvent("content_fribi", "forever");
                break;
        }
        this.fragment.ownerMenu.dismiss();
    }
}
