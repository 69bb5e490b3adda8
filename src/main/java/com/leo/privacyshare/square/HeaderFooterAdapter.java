/*
 * Lays out a RecyclerView list of SquareItem rows framed by optional one-row slot views: a header,
 * an extra row, a bottom row and a footer above the content, plus a loading row at the end. An
 * empty view collapses the list to a single row when there are no items. getItemViewType maps each
 * position to one of seven types, and onCreateViewHolder wraps the matching stored view, inflating
 * a layout only for content rows. onBindViewHolder fills content rows from items, offset by the
 * slot rows above them. When the loading row attaches, the ActionListener is asked for more, and
 * addItems appends the next page to the same list.
 */
package com.leo.privacyshare.square;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.privacyshare.R;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.basedetail.BaseDetailActivity;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.LogUtils;

import java.util.List;

public final class HeaderFooterAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The caller's list is kept by reference, so addItems grows it in place and any outside change
     * to it must be followed by a notify call.
     */
    private List<SquareItem> items;
    /**
     * May stay null, in which case the loading row attaching asks for nothing.
     */
    private ActionListener listener;
    private boolean enabled = true;
    /**
     * Each slot view below adds one row when non-null and none when null; the private count
     * helpers turn that into 0 or 1 for the position arithmetic.
     */
    private View headerView;
    private View footerView;
    private View loadingView;
    private View emptyView;
    private View bottomView;
    private View extraView;
    private Activity activity;

    /**
     * View type ids returned by getItemViewType and matched in both onCreateViewHolder and
     * onBindViewHolder; they only need to be distinct.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_CONTENT = 2;
    private final static int TYPE_EMPTY = 3;
    private final static int TYPE_BOTTOM = 4;
    private static final int TYPE_EXTRA = 5;
    private static final int TYPE_FOOTER = 6;

    /**
     * Neither argument is copied or checked; activity is what starts the detail screen when a
     * content row is tapped.
     */
    public HeaderFooterAdapter(Activity activity,List<SquareItem> items) {
        this.items = items;
        this.activity = activity;
    }

    /**
     * Only content rows get a freshly inflated layout; every other type wraps the one stored view
     * for its slot. That view must be set before its type is requested, since
     * RecyclerView.ViewHolder rejects a null itemView. The header row reuses FooterViewHolder,
     * which only wraps a view like the other slot holders.
     */
    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == TYPE_CONTENT) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_square_item, parent, false);
            holder = new ContentViewHolder(view);
        } else if (viewType == TYPE_HEADER) {
            holder = new FooterViewHolder(headerView);
        } else if (viewType == TYPE_LOADING) {
            holder = new LoadingFooterHolder(loadingView);
        } else if (viewType == TYPE_EMPTY) {
            holder = new BlankViewHolder(emptyView);
        } else if (viewType == TYPE_BOTTOM) {
            holder = new EmptyViewHolder(bottomView);
        } else if (viewType == TYPE_EXTRA) {
            holder = new ExtraViewHolder(extraView);
        } else if (viewType == TYPE_FOOTER) {
            holder = new FooterViewHolder(footerView);
        } else {
            // An unknown type fails at once instead of handing RecyclerView a null holder.
            throw new RuntimeException("there is no type that matches the type "
                    + viewType + " + make sure your using types correctly");
        }

        return holder;
    }

    /**
     * Only content rows need binding; slot rows keep whatever their stored view already shows.
     */
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case TYPE_CONTENT:
                // With header, extra and footer set but no bottom, the slots take positions 0 to
                // 2, and position 3 gives 3 - 1 - 0 - 1 - 1 = 0, the first item.
                final SquareItem item = items.get((position - getHeaderCount()) - getBottomCount() - getExtraCount() - getFooterCount());
                // The badge shows only on the first content row, and every other content row hides
                // it.
                if (position == getHeaderCount() + getBottomCount() + getExtraCount() + getFooterCount()) {
                    ((ContentViewHolder) holder).badgeView.setVisibility(View.VISIBLE);
                } else {
                    ((ContentViewHolder) holder).badgeView.setVisibility(View.GONE);
                }
                ((ContentViewHolder) holder).titleView.setText(item.name);
                ((ContentViewHolder) holder).fileCountView.setText(String.valueOf(item.fileCount));
                ((ContentViewHolder) holder).userCountView.setText(String.valueOf(item.userCount));
                ((ContentViewHolder) holder).coverView.setImageResource(R.drawable.default_square_pic);
                ((ContentViewHolder) holder).visitorsView.setText(String.valueOf(item.visitorCount));
                ((ContentViewHolder) holder).itemRootView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copies the tapped item's id, type and counts into a MyBaseBean. It
                        // passes the bean as a Serializable extra under "baseInfo" to
                        // BaseDetailActivity, then records the click event.
                        MyBaseBean itemBean = new MyBaseBean();
                        itemBean.setId(item.baseId);
                        itemBean.setBaseType(item.baseType);
                        itemBean.setShareBaseFileCount(item.fileCount);
                        itemBean.setShareBaseUserCount(item.userCount);
                        Intent intent = new Intent(activity, BaseDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("baseInfo", itemBean);
                        intent.putExtras(bundle);
                        activity.startActivity(intent);
                        Analytics.onEvent("Rec_base_clk");
                    }
                });
                // The default cover set just above keeps a recycled row from showing the previous
                // item's picture while item.img loads; the listener's callbacks do nothing.
                ImageLoader.getInstance().displayImage(item.img, ((ContentViewHolder) holder).coverView, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }



                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });

                break;
            // The footer row only logs on bind; its content comes from the stored footerView.
            case TYPE_FOOTER:
                LogUtils.debug("RecyclerViewHFAdapter", "type +++++++++++++++++++");
                break;
            // These slot types have nothing to bind.
            case TYPE_LOADING:
            case TYPE_HEADER:
            case TYPE_EMPTY:
            case TYPE_BOTTOM:
            case TYPE_EXTRA:
                break;
            default:
                throw new RuntimeException("there is no type match this");
        }
    }

    /**
     * The loading footer coming into view asks for the next page, also when the list takes it back
     * from its cache of views without binding it again.
     */
    @Override
    public final void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // This fires on every attach, so scrolling the loading row out and back in asks for
        // another page each time; loadMore has to tolerate repeated calls.
        if (holder.getItemViewType() == TYPE_LOADING && listener != null) {
            listener.loadMore();
        }
    }

    /**
     * With no items and an empty view set, the count is 1 whatever slot rows exist. Otherwise each
     * non-null slot view and the loading view add one row to the item count.
     */
    @Override
    public final int getItemCount() {
        int count;
        int countItem = items.size();
        if (countItem == 0 && emptyView != null) {
            return 1;
        }
        // Example: header, footer and loading view with 10 items give 10 + 1 + 0 + 0 + 1 + 1 = 13
        // rows.
        count = countItem + getHeaderCount() + getBottomCount() + getExtraCount() + getFooterCount()
                + (loadingView == null ? 0 : 1);
        return count;
    }

    @Override
    public final int getItemViewType(int position) {
        // TYPE_EMPTY needs both no items and no header. The checks then run the loading footer
        // (last row), header, extra, bottom and footer, and every remaining position is content.
        if (items.size() == 0 && getHeaderCount() == 0 && emptyView != null) {
            return TYPE_EMPTY;
        } else if (loadingView != null && position == getItemCount() - 1) {
            return TYPE_LOADING;
        } else if (position < getHeaderCount()) {
            return TYPE_HEADER;
        } else if (position == getHeaderCount() && extraView != null) {
            return TYPE_EXTRA;
        } else if (position == (getHeaderCount() + getExtraCount()) && bottomView != null) {
            return TYPE_BOTTOM;
        } else if (position == getHeaderCount() + getExtraCount() + getBottomCount() && footerView != null) {
            return TYPE_FOOTER;
        } else {
            return TYPE_CONTENT;
        }
    }

    /**
     * Each slot contributes 0 or 1; these four counts are summed wherever a position is turned
     * into an items index or an insert position.
     */
    private int getHeaderCount() {
        return (headerView == null) ? 0 : 1;
    }

    private int getBottomCount() {
        return (bottomView == null) ? 0 : 1;
    }

    private int getFooterCount() {
        return (footerView == null) ? 0 : 1;
    }

    private int getExtraCount() {
        return (extraView == null) ? 0 : 1;
    }

    /**
     * loadingView, the loading footer, is stored apart from the four slot views and shown as the
     * last row. The insertion is notified at the index after all slot rows and items; while one is
     * shown, it stays.
     */
    public final void addLoadingView(View view) {
        if (loadingView == null) {
            loadingView = view;
            // With a header and a footer and 8 items, the row is inserted at 1 + 0 + 1 + 0 + 8 =
            // 10, one past the last content row.
            notifyItemInserted((getHeaderCount() + getExtraCount() + getFooterCount() + getBottomCount()) + items.size());
        }
    }

    /**
     * loadingView is cleared before notifying, so getItemCount already leaves the row out and
     * equals the index the loading row had. Called with no loading view shown, it does nothing.
     */
    public final void removeLoadingView() {
        if (loadingView != null) {
            loadingView = null;
            notifyItemRemoved(getItemCount());
        }
    }

    /**
     * Appends to the shared list and notifies the inserted range, which starts right after the old
     * content rows. With only a header and 4 old items, adding 3 notifies 3 rows from position 5,
     * pushing a loading row from 5 to 8; an empty list notifies a zero-length range.
     */
    public final void addItems(List<SquareItem> list) {
        int countBeforeAdd = items.size();
        items.addAll(list);
        notifyItemRangeInserted(countBeforeAdd + (getHeaderCount() + getExtraCount() + getFooterCount() + getBottomCount()), list.size());
    }


    /**
     * This holder and the slot holders below only wrap a stored view and add no behaviour;
     * FooterViewHolder also serves the header row.
     */
    final class FooterViewHolder extends RecyclerView.ViewHolder {
        public FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    final class LoadingFooterHolder extends RecyclerView.ViewHolder {
        public LoadingFooterHolder(View itemView) {
            super(itemView);
        }
    }

    final class BlankViewHolder extends RecyclerView.ViewHolder {
        public BlankViewHolder(View itemView) {
            super(itemView);
        }
    }

    final class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }

    final class ExtraViewHolder extends RecyclerView.ViewHolder {
        public ExtraViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Sets or replaces the footer and notifies an insertion at its slot after header, extra and
     * bottom; with a header and a bottom view set that is position 2.
     */
    public final void addFooterView(View footerView) {
        this.footerView = footerView;
        notifyItemInserted(getHeaderCount() + getExtraCount() + getBottomCount());
    }

    /**
     * The bottom row is announced at the position right after the header, which is 1 when a header
     * is set.
     */
    public final void addBottomView(View bottomView) {
        this.bottomView = bottomView;
        notifyItemInserted(getHeaderCount());
    }

    /**
     * Looks up the row's child views once per inflated layout so that each rebind reuses them;
     * badgeView is the view toggled for the first content row.
     */
    final class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        ImageView coverView;
        TextView fileCountView;
        TextView userCountView;
        TextView badgeView;
        TextView visitorsView;
        View itemRootView;

        public ContentViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            fileCountView = (TextView) itemView.findViewById(R.id.file_count);
            userCountView = (TextView) itemView.findViewById(R.id.user_count);
            itemRootView = itemView.findViewById(R.id.item_layout);
            badgeView = (TextView) itemView.findViewById(R.id.hot_tag);
            visitorsView = (TextView) itemView.findViewById(R.id.txt_base_visitors);
        }
    }

    /**
     * Replaces any earlier listener; null stops the loading row's attach from asking for more.
     */
    public final void setListener(HeaderFooterAdapter.ActionListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the loading footer is bound.
     */
    public interface ActionListener{
        /**
         * Invoked from onViewAttachedToWindow each time the loading row is attached to the window.
         */
        void loadMore();
    }
}
