/*
 * Adjusts its children's bottom margins to follow the nearest StickyScrollTabsLayout ancestor. On
 * the first measure it walks up the parent chain once, caching either that ancestor or a flag that
 * none exists. On every measure it reads the ancestor's out-of-bounds offset and, when it changed,
 * sets each child's bottom margin to its original value plus the offset before measuring. An
 * instance with one fixed id also registers as the ancestor's scroll listener and scrolls its
 * content opposite to the reported vertical scroll.
 */
package com.leo.privacyshare.basedetail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class OutOfBoundsLayout extends RelativeLayout implements StickyScrollTabsLayout.OnScrollListener {
    /**
     * Bottom margins the children had before any offset was added, indexed by child position; the
     * offset is added to these, not to the current margin.
     */
    private ArrayList<Integer> mChildrenOrginMarginBottom = null;
    /**
     * Set when the search found no ancestor, so the parent chain is walked at most once.
     */
    private boolean mIsNoParentMatchStickyScrollTabsLayout = false;
    private int mOutOfBoundsOffset = 0;
    private StickyScrollTabsLayout mStickyScrollTabsLayout = null;

    public OutOfBoundsLayout(Context context) {
        super(context);
    }

    public OutOfBoundsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OutOfBoundsLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mStickyScrollTabsLayout == null && !mIsNoParentMatchStickyScrollTabsLayout) {
            // find the closest StickyScrollTabsLayout ancestor
            StickyScrollTabsLayout stickyScrollTabsLayout = null;
            ViewParent oldParent = getParent();
            while (oldParent != null) {
                if (oldParent instanceof StickyScrollTabsLayout) {
                    stickyScrollTabsLayout = (StickyScrollTabsLayout) oldParent;
                    break;
                }
                oldParent = oldParent.getParent();
            }
            if (stickyScrollTabsLayout != null) {
                // Only the view whose id equals this fixed resource id becomes the scroll
                // listener; any other instance still gets the margin offset.
                if (getId() == 2131493382) {
                    stickyScrollTabsLayout.setOnScrollListener(this);
                }
                mStickyScrollTabsLayout = stickyScrollTabsLayout;
            } else {
                mIsNoParentMatchStickyScrollTabsLayout = true;
            }
        }
        if (mStickyScrollTabsLayout != null) {
            int nNewOutOfBoundsOffset = mStickyScrollTabsLayout.getOutOfBoundsOffset();
            // Margins change only when the offset changed. Example: a child with bottom margin 10
            // gets 40 when the offset goes from 0 to 30, then 60 when it goes to 50, not 90.
            if (mOutOfBoundsOffset != nNewOutOfBoundsOffset) {
                mOutOfBoundsOffset = nNewOutOfBoundsOffset;
                int nChildCount = getChildCount();
                // The stored list is reused while the child count is unchanged; otherwise a new
                // empty list is filled in the loop from the children's current margins.
                ArrayList<Integer> arrayList = (this.mChildrenOrginMarginBottom == null || nChildCount != this.mChildrenOrginMarginBottom.size()) ? new ArrayList<Integer>(nChildCount) : this.mChildrenOrginMarginBottom;
                this.mChildrenOrginMarginBottom = arrayList;
                // shift each child's original bottom margin by the current offset
                for (int i = 0; i < nChildCount; i++) {
                    RelativeLayout.LayoutParams mlp = (RelativeLayout.LayoutParams) getChildAt(i).getLayoutParams();
                    if (i >= this.mChildrenOrginMarginBottom.size()) {
                        this.mChildrenOrginMarginBottom.add(mlp.bottomMargin);
                    }
                    mlp.bottomMargin = this.mChildrenOrginMarginBottom.get(i) + this.mOutOfBoundsOffset;
                }
            }
        }
        // Runs after the margins are set, so this measure pass already uses them.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onScroll(int nScrollX, int nScrollY) {
        // Scrolling the tabs layout down by 40 px scrolls this view to y = -40, so its content is
        // drawn 40 px lower.
        scrollTo(0, nScrollY * -1);
    }
}
