package com.leo.privacyshare.widget.scroll;

import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of a list (T: its rows) told when a scroll brings the list to its top or to its
 * bottom.
 */
public abstract class ScrollListener<T> extends RecyclerView.OnScrollListener {

    public abstract void onScrollTop();

    public abstract void onScrollBottom();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy < 0 && !recyclerView.canScrollVertically(-1)) {
            onScrollTop();
        } else if (dy > 0 && !recyclerView.canScrollVertically(1)) {
            onScrollBottom();
        }
    }
}
