package com.leo.privacyshare.parallaxviewpager;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;

/**
 * A tab page holding a list, under a header that scrolls away above the tabs
 * (basedetail.StickyScrollTabsLayout).
 */
public abstract class RecyclerViewFragment extends Fragment {
    /** The page's index among the tabs. */
    protected int position;
    protected RecyclerView recyclerView;

    /** Shows the list's top offset pixels above the list's own top, to line it up with the header. */
    protected abstract void scrollToOffset(int offset);

    /** Lets the list hand its vertical scroll to the header's layout first. */
    protected void initRecyclerView() {
        recyclerView.setNestedScrollingEnabled(true);
    }
}
