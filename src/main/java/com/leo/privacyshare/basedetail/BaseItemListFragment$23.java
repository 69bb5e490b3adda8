package com.leo.privacyshare.basedetail;

import android.support.v7.widget.RecyclerView;

import com.leo.image.ImageLoader;

final class BaseItemListFragment$23 extends RecyclerView.OnScrollListener {
    final BaseItemListFragment fragment;

    BaseItemListFragment$23(BaseItemListFragment baseItemListFragment) {
        this.fragment = baseItemListFragment;
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
        super.onScrollStateChanged(recyclerView, i);
        // State 0 is RecyclerView.SCROLL_STATE_IDLE, so image loading and the fragment's own
        // loading resume. Dragging or settling pauses both.
        if (i == 0) {
            ImageLoader.getInstance().resume();
            BaseItemListFragment.resumeLoading(this.fragment);
            return;
        }
        ImageLoader.getInstance().pause();
        BaseItemListFragment.pauseLoading(this.fragment);
    }
}
