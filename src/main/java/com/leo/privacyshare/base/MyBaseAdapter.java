/*
 * Binds each MyBaseBean to a row and sends the row's clicks to the MembersAccountActivity given at
 * construction. The thumbnail first loads through ImageLoader as a still image. If the cached file
 * turns out to be a GIF and the view still shows that URL, a playing GifDrawable replaces the
 * still image. That drawable is kept in gifCache under the base id, and the owner reads the map
 * through getGifCache. The list comes from setItems and is read by position on each bind.
 */
package com.leo.privacyshare.base;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.privacyshare.R;
import com.leo.privacyshare.utils.GifFileUtil;
import com.leo.privacyshare.utils.GifLoader;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.widget.ItemClickListener;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifDrawable;

/**
 * Rows of bases: thumbnail (a GIF one plays), name and counts. Under a base that is not public
 * and that the user has not joined, a lock row offers to ask its owner for the code (edit) or to
 * enter the code (remove).
 */
public class MyBaseAdapter extends RecyclerView.Adapter<MyBaseAdapter.BaseViewHolder> {
    /**
     * Both listeners are the same activity, so the constructor compiles only while
     * MembersAccountActivity implements both interfaces.
     */
    private final HeaderViewHolder.OnHeaderActionListener actionListener;
    private final ItemClickListener clickListener;
    /**
     * Starts empty so that getItemCount reports 0 rather than failing before the first setItems.
     */
    private List<MyBaseBean> items = new ArrayList<>();
    /** The GIF thumbnails shown, by base id, so the list can stop and start them. */
    private final Map<String, SoftReference<GifDrawable>> gifCache = new HashMap<>();

    public MyBaseAdapter(MembersAccountActivity activity) {
        actionListener = activity;
        clickListener = activity;
    }

    /**
     * Returns the live map, not a copy, and this adapter only ever adds to it. A value's drawable
     * may already have been cleared by the garbage collector, so get() on the reference can return
     * null.
     */
    public Map<String, SoftReference<GifDrawable>> getGifCache() {
        return gifCache;
    }

    /** Shows the given list itself, not a copy. */
    public void setItems(List<MyBaseBean> items) {
        // Rows change only once the caller notifies the adapter, and later edits the caller makes
        // to this list show through.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new BaseViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_base, parent, false));
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        final MyBaseBean base = items.get(position);
        holder.name.setText(base.getShareBaseName());
        holder.count.setText(holder.itemView.getContext().getString(R.string.base_counts,
                base.getShareBaseFileCount(), base.getShareBaseUserCount()));
        // Shown for a non-public base where the role is below 1. For example, role 0 on a private
        // base shows the row, while role 1 or a public base hides it.
        holder.lockRow.setVisibility(!base.isAuthPublic() && base.getAuthRole() < 1 ? View.VISIBLE : View.GONE);
        final ImageView thumb = holder.thumb;
        // The URL stored as the tag lets the completion callback skip a result that was meant for
        // an earlier bind of this recycled view.
        thumb.setTag(base.getThumb());
        ImageLoader.getInstance().displayImage(base.getThumb(), thumb, ImageOptions.getThumbnailOptions(), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // The GifDrawable is built from the file in the disk cache, so that file, not the
                // decoded Bitmap, is what gets checked and loaded.
                File file = ImageLoader.getInstance().getDiskCache().get(imageUri);
                if (imageUri.equals(thumb.getTag()) && file != null && GifFileUtil.isGif(file.getAbsolutePath())) {
                    GifDrawable drawable = GifLoader.load(file);
                    if (drawable != null) {
                        // Keyed by base id, so binding the same base again replaces its entry.
                        gifCache.put(base.getId(), new SoftReference<>(drawable));
                        thumb.setImageDrawable(drawable);
                        drawable.start();
                    }
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    final class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumb;
        final TextView name, count;
        final View lockRow;

        BaseViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.base_thumb);
            name = (TextView) itemView.findViewById(R.id.base_name);
            count = (TextView) itemView.findViewById(R.id.base_count);
            lockRow = itemView.findViewById(R.id.lock_row);
            // The row and both lock-row buttons share this listener, and onClick tells them apart
            // by view id.
            itemView.setOnClickListener(this);
            itemView.findViewById(R.id.ask_code).setOnClickListener(this);
            itemView.findViewById(R.id.enter_code).setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Read at click time, so rows that have shifted since binding still report their
            // current index.
            int position = getAdapterPosition();
            if (v.getId() == R.id.ask_code) {
                actionListener.onEditClick(position);
            } else if (v.getId() == R.id.enter_code) {
                actionListener.onRemoveClick(position);
            } else {
                clickListener.onItemClick(position);
            }
        }
    }
}
