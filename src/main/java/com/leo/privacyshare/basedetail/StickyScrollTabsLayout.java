package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A column of a header, the tabs and the pages. The pages get the height left under the tabs, so
 * while the header shows they reach getOutOfBoundsOffset() below this layout's bottom. A page's
 * list scrolling up first scrolls the header away, until the tabs stick at the top; scrolling down
 * brings it back once the list is at its top.
 */
public class StickyScrollTabsLayout extends LinearLayout {
    private OnScrollListener onScrollListener;

    public interface OnScrollListener {
        void onScroll(int x, int y);
    }

    public StickyScrollTabsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setOnScrollListener(OnScrollListener listener) {
        onScrollListener = listener;
    }

    /** The header's height: how far the pages reach below the bottom with the header showing. */
    public int getOutOfBoundsOffset() {
        return getChildCount() > 1 ? getChildAt(0).getMeasuredHeight() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int count = getChildCount();
        if (count > 1) {
            int pagesHeight = getMeasuredHeight();
            for (int i = 1; i < count - 1; i++) {
                pagesHeight -= getChildAt(i).getMeasuredHeight();
            }
            View pages = getChildAt(count - 1);
            pages.measure(MeasureSpec.makeMeasureSpec(pages.getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, pagesHeight), MeasureSpec.EXACTLY));
        }
    }

    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & SCROLL_AXIS_VERTICAL) != 0;
    }

    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        if (dy > 0 || !target.canScrollVertically(-1)) {
            int y = Math.max(0, Math.min(getScrollY() + dy, getOutOfBoundsOffset()));
            consumed[1] = y - getScrollY();
            scrollTo(0, y);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(l, t);
        }
    }
}
