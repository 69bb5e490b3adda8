package com.leo.privacyshare.widget.scroll;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Scroll listener of a paged list (T: its rows) over a LinearLayoutManager. Scrolling down onto
 * the last row asks onLoadMore for the next page once; the list stays "loading" until
 * setLoading(false), which onLoadComplete is meant to call. Each move is also reported to the
 * ScrollStateListener as STATE_SHOW (up) or STATE_HIDE (down).
 */
public abstract class EndlessScrollListener<T> extends RecyclerView.OnScrollListener {
    public static final int STATE_SHOW = 0x1001;
    public static final int STATE_HIDE = 0x1002;

    private boolean loading = false;
    private ScrollStateListener scrollStateListener;

    public abstract void onLoadMore();

    public abstract void onLoadComplete();

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setScrollStateListener(ScrollStateListener listener) {
        scrollStateListener = listener;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (dy == 0) {
            return;
        }
        if (scrollStateListener != null) {
            scrollStateListener.onScrolling(dy > 0 ? STATE_HIDE : STATE_SHOW);
        }
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (dy > 0 && !loading
                && layoutManager.findLastVisibleItemPosition() >= layoutManager.getItemCount() - 1) {
            loading = true;
            onLoadMore();
        }
    }
}
