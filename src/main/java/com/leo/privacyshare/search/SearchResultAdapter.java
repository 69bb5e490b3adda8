/*
 * Binds search results into a RecyclerView with four row kinds. A full-span empty row appears when
 * the list is null or empty. Results whose mAuthPublic flag is set get a thumbnail card, and the
 * rest get a favor/share row. An optional full-span loading footer follows the last result.
 * getItemCount, getItemViewType and the grid span lookup all apply the same position rule, so they
 * must change together. Thumbnails load through the shared ImageLoader, with the URL tagged on the
 * view so late callbacks for a recycled row are ignored. GIF files found in the disk cache are
 * shown as animated drawables and tracked weakly in gifDrawables. Clicks and load-more requests go
 * out through SearchItemListener.
 */
package com.leo.privacyshare.search;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.network.model.SearchBaseModel;
import com.leo.privacyshare.App;
import com.leo.privacyshare.R;
import com.leo.privacyshare.ui.LoadingViewHolder;
import com.leo.privacyshare.utils.DensityUtils;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.utils.GifFileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.LogUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;

public final class SearchResultAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Callbacks fired from row clicks and footer binds: card rows report onItemClick, favor/share
     * rows report onItemFavorite and onItemShare, and onLoadMore fires each time the footer row is
     * bound.
     */
    public interface SearchItemListener {
        /**
         * Called when a search result item is clicked.
         */
        void onItemClick(SearchBaseModel searchBase);

        /**
         * When click the favor button,will call.
         */
        void onItemFavorite(SearchBaseModel searchBase);

        /**
         * Called when the share button is clicked.
         */
        void onItemShare(SearchBaseModel searchBase);

        /**
         * To load more items;
         */
        void onLoadMore();
    }

    /**
     * Row for results whose mAuthPublic is false; only its favor and share buttons are wired, in
     * onBindViewHolder.
     */
    private final class ActionViewHolder extends RecyclerView.ViewHolder {

        private ImageView favorButton;
        private ImageView shareButton;

        public ActionViewHolder(View itemView) {
            super(itemView);
            favorButton = itemView.findViewById(R.id.btn_favor);
            shareButton = itemView.findViewById(R.id.btn_share);
        }


    }

    /**
     * Single row shown in place of all results when the list is null or empty.
     */
    private final class EmptyViewHolder extends RecyclerView.ViewHolder {
        TextView title;

        public EmptyViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.tv_empty);
        }


    }

    /**
     * Card for public results: a thumbnail plus the name and formatted visitor, file and user
     * counts.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder {

        private ImageView thumbnail;
        private TextView nameText;
        private TextView filesText;
        private TextView visitorsText;
        private TextView usersText;

        public ItemViewHolder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.iv_thumb);
            nameText = (TextView) itemView.findViewById(R.id.tv_name);
            visitorsText = (TextView) itemView.findViewById(R.id.tv_view_count);
            filesText = (TextView) itemView.findViewById(R.id.tv_file_count);
            usersText = (TextView) itemView.findViewById(R.id.tv_user_count);
        }
    }

    /**
     * View type codes; only their distinctness matters, since the same constants are matched in
     * getItemViewType, onCreateViewHolder and onBindViewHolder.
     */
    private static final int TYPE_MODEL = 0x01;
    private static final int TYPE_FOOTER = 0x04;
    private static final int TYPE_EMPTY = 0x03;
    private static final int TYPE_ACTION = 0x02;
    // data
    private List<SearchBaseModel> models = new ArrayList<>();
    /**
     * Screen height in pixels minus 50dp, computed once in the constructor from the app's display
     * metrics.
     */
    private int listHeight = -1;
    /**
     * Grows by one weak reference per GIF thumbnail shown; the references do not keep the
     * drawables alive, so an entry can read back null once its drawable is collected.
     */
    List<WeakReference<GifDrawable>> gifDrawables = new ArrayList<>();
    /**
     * When true, one extra footer row follows the last result; changed through setHasMore.
     */
    private boolean showFooter = false;
    private ImageLoader imageLoader;
    /**
     * Dereferenced without a null check when a row is clicked and whenever the footer is bound, so
     * setListener must be called before the list can show the footer.
     */
    SearchItemListener listener;

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list appear once
     * the adapter is notified.
     */
    public SearchResultAdapter(List<SearchBaseModel> models) {
        this.models = models;
        imageLoader = ImageLoader.getInstance();
        listHeight = App.getInstance().getResources().getDisplayMetrics().heightPixels - DensityUtils
                .dp2px(App.getInstance(), 50f);
    }

    /**
     * Meant to be driven by a scroll listener: pauses the shared ImageLoader while the list moves,
     * and onScrollIdle resumes the queued loads.
     */
    public void onScrolling() {
        imageLoader.pause();
    }

    public void onScrollIdle() {
        imageLoader.resume();
    }

    @Override
    public int getItemCount() {
        // A null or empty list still yields one row, the empty view; e.g. 0 results gives a count
        // of 1, and 20 results with the footer on gives 21.
        if (models == null || models.isEmpty()) {
            return 1;
        } else if (showFooter) {
            return models.size() + 1;
        }
        return models.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (models == null || models.isEmpty()) {
            return TYPE_EMPTY;
        } else if (position == models.size() && showFooter) {
            return TYPE_FOOTER;
        } else {
            // mAuthPublic picks the card layout; every other result gets the action row.
            return models.get(position).mAuthPublic ? TYPE_MODEL : TYPE_ACTION;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view;
        // Stays null for any view type outside the four codes.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case TYPE_MODEL:
                // Inflated with no parent, so the XML root's layout params are dropped and
                // RecyclerView supplies defaults; that is why the empty case sets its own params
                // in onBindViewHolder.
                view = View.inflate(viewGroup.getContext(), R.layout.item_square, null);
                holder = new ItemViewHolder(view);
                break;
            case TYPE_FOOTER:
                holder = LoadingViewHolder.create();
                break;
            case TYPE_EMPTY:
                view = View.inflate(viewGroup.getContext(), R.layout.empty_view, null);
                holder = new EmptyViewHolder(view);
                break;
            case TYPE_ACTION:
                view = View.inflate(viewGroup.getContext(), R.layout.item_search_action, null);
                holder = new ActionViewHolder(view);
        }
        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        RecyclerView.LayoutManager mgr = recyclerView.getLayoutManager();
        // Span sizes only matter for a grid; in a linear layout every row is already full width.
        if (mgr instanceof GridLayoutManager) {
            final GridLayoutManager gridLayoutManager = (GridLayoutManager) mgr;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Result rows take one span, while the empty row and the footer take the whole
                    // row. With a span count of 3, five results and the footer on, positions 0 to
                    // 4 return 1 and position 5 returns 3. With an empty list, position 0 returns
                    // 3.
                    return models != null && !models.isEmpty() && (position != models.size() || !showFooter) ? 1 :
                            gridLayoutManager.getSpanCount();
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // Recomputed from the current data; each case casts the holder to the class
        // onCreateViewHolder builds for that same type.
        int type = getItemViewType(i);
        switch (type) {
            case TYPE_MODEL:
                final SearchBaseModel model = models.get(i);
                final ItemViewHolder holder = (ItemViewHolder) viewHolder;
                holder.nameText.setText(model.mName);
                holder.visitorsText.setText(DisplayUtils.formatCount(model.nVisitors));
                holder.filesText.setText(DisplayUtils.formatCount(model.nFiles));
                holder.usersText.setText(DisplayUtils.formatCount(model.nUsers));
                String url;
                String mThumb = model.mThumb;
                if (mThumb != null && mThumb.length() > 0) {
                    url = "networkcrypto" + mThumb.substring(mThumb.indexOf(':'));
                } else {
                    // Without a thumbnail the key is the current time in milliseconds, a string
                    // that differs from one bind to the next.
                    url = String.valueOf(System.currentTimeMillis());
                }
                final ImageView thumb = holder.thumbnail;
                // The tag records which URL this view currently wants. The callbacks below compare
                // against it, because a recycled view may be rebound to another result before its
                // old load finishes.
                thumb.setTag(url);
                LogUtils.debug("Privacy Share", "url = " + url);
                // The placeholder replaces whatever image the recycled view still held, until this
                // load completes.
                thumb.setImageResource(R.drawable.bg_default_square_small);
                imageLoader.loadImage(url, ImageOptions.getThumbnailOptions(), new ImageLoadingListener() {

                    @Override
                    public void onLoadingStarted(String s, View view) {
                        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        // Only reset the image if this view still waits for this URL, so a stale
                        // failure cannot touch a rebound row; the scale type is set either way.
                        if (s.equals(thumb.getTag())) {
                            thumb.setImageResource(R.drawable.bg_default_square_small);
                        }
                        thumb.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (s.equals(thumb.getTag())) {
                            // The cached file for this key tells GIFs from still images; a missing
                            // file or a non-GIF file shows the decoded bitmap.
                            File file = ImageLoader.getInstance().getDiskCache().get(s);
                            if (file == null) {
                                thumb.setImageBitmap(bitmap);
                                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else if (!GifFileUtil.isGif(file.getAbsolutePath())) {
                                thumb.setImageBitmap(bitmap);
                                thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            } else {
                                // A cached GIF is shown as an animated drawable instead of the
                                // bitmap; if GifLoader returns null nothing is set and the
                                // placeholder stays.
                                GifDrawable drawable = GifLoader.load(file);
                                if (drawable != null) {
                                    WeakReference<GifDrawable> ref = new WeakReference<>(
                                            drawable
                                    );
                                    // Recorded weakly so the adapter can reach live GIFs without
                                    // keeping them; the local drawable holds it until the
                                    // ImageView takes it.
                                    gifDrawables.add(ref);
                                    thumb.setImageDrawable(ref.get());
                                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                }
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {
                    }
                });
                // Set again on every bind so a recycled card reports the model it now shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick(model);
                    }
                });
                break;
            case TYPE_FOOTER:
                LoadingViewHolder loadingHolder = (LoadingViewHolder) viewHolder;
                ((AnimationDrawable) loadingHolder.loadingView.getDrawable()).start();
                listener.onLoadMore();
                break;
            case TYPE_EMPTY:
                // MATCH_PARENT params make the lone empty row fill the RecyclerView instead of
                // wrapping its content.
                RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                viewHolder.itemView.setLayoutParams(params);
                EmptyViewHolder emptyHolder = (EmptyViewHolder) viewHolder;
                emptyHolder.title.setText(R.string.empty_view_result);
                break;
            case TYPE_ACTION:
                final SearchBaseModel base = models.get(i);
                ActionViewHolder actionHolder = (ActionViewHolder) viewHolder;
                // Both listeners capture the model bound now, so a recycled row always reports its
                // current result.
                actionHolder.favorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemFavorite(base);
                    }
                });
                actionHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemShare(base);
                    }
                });
                break;
        }
    }

    public void setListener(SearchItemListener listener) {
        this.listener = listener;
    }

    /**
     * Changes what getItemCount and getItemViewType return; RecyclerView shows the change only
     * after the adapter is notified.
     */
    public void setHasMore(boolean showFooter) {
        this.showFooter = showFooter;
    }
}
