/*
 * Binds MyBaseBean entries to square rows in a RecyclerView and, once the list holds at least 20
 * entries, adds one loading row after them. Each content row formats its counts with DisplayUtils
 * and loads its thumbnail through ImageLoader under a rewritten cache key kept as the view's tag.
 * A finished load shows either an animated GifDrawable read from the disk cache file or the
 * decoded bitmap. Row taps go to the ItemClickListener by adapter position. The loading row's
 * AnimationDrawable is remembered at bind time so startAnimation and stopAnimation can drive it
 * from outside.
 */
package com.leo.privacyshare.square;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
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
import com.leo.imageloader.core.ImageSize;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.ui.LoadingViewHolder;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.utils.GifFileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.widget.ItemClickListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class SquareAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final String tag = SquareAdapter.class.getSimpleName();
    /**
     * Must be set before any row is tapped, since onClick calls it without a null check.
     */
    private ItemClickListener clickListener;
    private List<MyBaseBean> items;
    /**
     * Drawable of the most recently bound loading row; null until one is bound.
     */
    private AnimationDrawable animation;
    /**
     * Soft references let each GifDrawable be reclaimed under memory pressure; an entry whose
     * referent was cleared stays in the list until its row loads another gif.
     */
    List<SoftReference<GifDrawable>> gifRefs = new ArrayList<>();


    public SquareAdapter(List<MyBaseBean> items) {
        this.items = items;
    }

    /**
     * Type 1 inflates a square row and type 2 takes a holder from LoadingViewHolder.create(); the
     * numbers match getItemViewType.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case 1:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_square_item, parent, false);
                holder = new ItemViewHolder(view);
                break;
            case 2:
                holder = LoadingViewHolder.create();
                break;
            default:
                throw new RuntimeException("a Illegal type");
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        switch (getItemViewType(position)) {
            case 1:
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;
                MyBaseBean item = items.get(position);
                itemHolder.titleView.setText(item.getShareBaseName());
                // Hidden on every bind, so no row of this adapter shows the badge.
                itemHolder.badgeView.setVisibility(View.GONE);
                itemHolder.fileCountView.setText(DisplayUtils.formatCount(item.getShareBaseFileCount()));
                itemHolder.userCountView.setText(DisplayUtils.formatCount(item.getShareBaseUserCount()));
                itemHolder.visitorsView.setText(DisplayUtils.formatCount(item.getVisitors()));
                String url = item.getThumb();
                LogUtils.error(tag, "url = " + item.getThumb());
                // The cache key swaps the url scheme for "networkcrypto"; without a thumb a unique key is used
                if (url != null && url.length()>0) {
                    // A thumb beginning "https:" keeps everything from its first colon on, so
                    // "https:" plus the rest becomes "networkcrypto:" plus the same rest.
                    url = "networkcrypto" + url.substring(url.indexOf(':'));
                }else{
                    url = String.valueOf(System.currentTimeMillis());
                }
                final String key = url;
                final GifImageView thumbView = itemHolder.thumbView;
                // The tag records which key this view currently expects. A recycled view gets a
                // new tag, so callbacks from an earlier bind fail the s.equals(getTag()) checks
                // and leave it alone.
                thumbView.setTag(key);
                // Reset to the placeholder so a recycled view does not keep the previous row's
                // thumbnail while the new one loads.
                thumbView.setImageResource(R.drawable.default_square_pic);

                // loadImage only loads at a 232 by 232 target size and hands back the result; the
                // listener puts it into the view itself.
                ImageLoader.getInstance().loadImage(key, new ImageSize(232, 232), ImageOptions.getThumbnailOptions(), new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {
                        // The placeholder is stretched with FIT_XY while loading, and a finished
                        // load switches to CENTER_CROP.
                        thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {
                        if (s.equals(thumbView.getTag())) {
                            thumbView.setImageResource(R.drawable.default_square_pic);
                            thumbView.setScaleType(ImageView.ScaleType.FIT_XY);
                        }
                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        if (s.equals(thumbView.getTag())) {
                            thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            // Cached gif files are shown animated, anything else as the decoded bitmap
                            File file = ImageLoader.getInstance().getDiskCache().get(s);
                            if (file != null && GifFileUtil.isGif(file.getAbsolutePath())) {
                                GifDrawable gif = GifLoader.load(file);
                                if (gif != null) {
                                    // Each row's animated thumb is kept as a soft reference and
                                    // exposed through getGifRefs; a rebind replaces the row's entry.
                                    gifRefs.remove(itemHolder.gifRef);
                                    itemHolder.gifRef = new SoftReference<GifDrawable>(gif);
                                    gifRefs.add(itemHolder.gifRef);
                                    thumbView.setImageDrawable(gif);
                                }
                            } else {
                                thumbView.setImageBitmap(bitmap);
                            }
                        }
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });



                itemHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so the reported position
                        // follows later insertions or removals rather than the one bound here.
                        clickListener.onItemClick(itemHolder.getAdapterPosition());
                    }
                });
                break;
            case 2:
                LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
                // Each bind of a loading row replaces the stored drawable, so start and stop act
                // on the latest one.
                animation = (AnimationDrawable) loadingHolder.loadingView.getDrawable();
                break;
            default:
                throw new RuntimeException("a Illegal type");
        }
    }

    @Override
    public int getItemCount() {
        // From 20 items on, one extra row shows the loading indicator
        if (items == null) {
            return 0;
        }else if (items.size() < 20){
            return items.size();
        }else{
           return items.size() + 1;
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() is one past the last item and exists only when getItemCount added
        // the loading row.
        if (position == items.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    public final void setClickListener(ItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * gifRef holds this row's current entry in gifRefs so the next completed gif load can remove
     * it before adding its own.
     */
    final class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        GifImageView thumbView;
        TextView fileCountView;
        TextView userCountView;
        TextView badgeView;
        TextView visitorsView;
        View itemRootView;
        SoftReference<GifDrawable> gifRef;

        public ItemViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.title);
            thumbView = (GifImageView) itemView.findViewById(R.id.cover);
            fileCountView = (TextView) itemView.findViewById(R.id.file_count);
            userCountView = (TextView) itemView.findViewById(R.id.user_count);
            itemRootView = itemView.findViewById(R.id.item_layout);
            badgeView = (TextView) itemView.findViewById(R.id.hot_tag);
            visitorsView = (TextView) itemView.findViewById(R.id.txt_base_visitors);
        }
    }

    /**
     * Returns the adapter's own list rather than a copy, so callers see entries as they are added
     * and removed.
     */
    public final List<SoftReference<GifDrawable>> getGifRefs() {
        return gifRefs;
    }

    /**
     * Does nothing until a loading row has been bound, and the same holds for stopAnimation.
     */
    public final void startAnimation(){
        if (animation!=null){
            animation.start();
        }
    }

    public final void stopAnimation(){
        if (animation!=null){
            animation.stop();
        }
    }
}
