package com.leo.privacyshare.basedetail;

import android.view.View;
import android.widget.AdapterView;

import com.leo.privacyshare.base.BaseManager;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.LogUtils;

import java.util.List;

/**
 * Listener for the report-reason menu. val$options holds the menu labels in the order they were
 * shown.
 */
final class BaseItemListFragment$14 implements AdapterView.OnItemClickListener {
    final BaseItemListFragment fragment;
    final List val$options;

    BaseItemListFragment$14(BaseItemListFragment baseItemListFragment, List list) {
        this.fragment = baseItemListFragment;
        this.val$options = list;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        LogUtils.d(this.fragment.logTag, "report " + ((String) this.val$options.get(i)));
        String str = "";
        // Positions 0 to 3 map to report codes A to D and store the chosen label. Any other
        // position sends an empty code and keeps the previous reason.
        switch (i) {
            case 0:
                str = "A";
                this.fragment.reportReason = (String) this.val$options.get(0);
                break;
            case 1:
                str = "B";
                this.fragment.reportReason = (String) this.val$options.get(1);
                break;
            case 2:
                str = "C";
                this.fragment.reportReason = (String) this.val$options.get(2);
                break;
            case 3:
                str = "D";
                this.fragment.reportReason = (String) this.val$options.get(3);
                break;
        }
        Analytics.onEvent("base_content_report", str);
        // optionPosition must still point at the item whose menu was opened. If that entry is not
        // a BaseItem, nothing is sent and the menu stays open.
        Object obj = this.fragment.items.get(this.fragment.optionPosition);
        if (obj instanceof BaseItem) {
            BaseItem baseItem = (BaseItem) obj;
            BaseManager.getInstance().uploadReport2(baseItem.resourceId, this.fragment.shareBaseBean.getId(), str, baseItem.ownerId, new BaseItemListFragment$14$1(this, baseItem));
            this.fragment.contentMenu.dismiss();
        }
    }
}
