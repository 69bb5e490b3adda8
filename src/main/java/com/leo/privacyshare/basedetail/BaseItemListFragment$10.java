package com.leo.privacyshare.basedetail;

import com.leo.privacyshare.utils.AppUtils;
import com.leo.privacyshare.widget.SharePopup;

/**
 * Share popup callbacks for the fragment's share base. Both share options build the same
 * invitation text, and that text embeds the base code twice.
 */
final class BaseItemListFragment$10 implements SharePopup.Listener {
    final BaseItemListFragment fragment;

    BaseItemListFragment$10(BaseItemListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClose() {
        ((BaseDetailActivity) this.fragment.hostActivity).closeShareMenu();
        this.fragment.sharePopup.dismiss();
    }

    @Override
    public final void onShareSystem() {
        // The popup stays open after this call. Only onClose and onShareLink dismiss it.
        AppUtils.shareText(this.fragment.getActivity(), "Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: 【" + this.fragment.shareBaseBean.getCode() + "】 Download here:\nhttp://invite.example/bases/web?code=" + this.fragment.shareBaseBean.getCode(), 10002);
    }

    @Override
    public final void onShareLink() {
        ((BaseDetailActivity) this.fragment.hostActivity).shareText("Hello friends, I have found a secret album in this fantastic app called Secret Base! Wanna see what's inside? Remember my invitation code: 【" + this.fragment.shareBaseBean.getCode() + "】 Download here:\nhttp://invite.example/bases/web?code=" + this.fragment.shareBaseBean.getCode());
        this.fragment.sharePopup.dismiss();
    }
}
