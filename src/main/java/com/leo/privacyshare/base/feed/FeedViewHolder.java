/*
 * Base holder for one feed row. It finds the shared header, caption and counter views, routes
 * their clicks to an OnFeedActionListener and fills them from a BaseItem in bindData. Concrete
 * subclasses supply the DownloadCallback methods, and addContentView and loadImage serve their own
 * content. startDownload and cancelDownload drive the shared DownloadManager with this holder as
 * the callback. bind is the per-item entry point: a different item first releases the old download
 * subscription and clears downloading and selected before bindData runs. hasDownloadedFile and
 * isFileMatched check whether the item's file is already on disk, in the save folder and the cache
 * folder respectively.
 */
package com.leo.privacyshare.base.feed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.leo.imageloader.DisplayImageOptions;
import com.leo.imageloader.ImageLoader;
import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.privacyshare.App;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.R;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.leo.privacyshare.base.download.DownloadManager;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.sdk.Analytics;
import com.leo.privacyshare.utils.DisplayUtils;
import com.leo.privacyshare.utils.EncryptUtils;
import com.leo.privacyshare.utils.ImageOptions;
import com.leo.privacyshare.utils.TimeUtils;
import com.leo.privacyshare.widget.CircleImageView;

import java.io.File;

public abstract class FeedViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DownloadCallback {

    /**
     * Each method receives the clicked view and the bound item; onDownloadClick also gets the
     * adapter position.
     */
    public interface OnFeedActionListener {

        void onAccountClick(View view, BaseItem item);

        void onAddDescriptionClick(View view, BaseItem item);

        void onDownloadClick(View view, BaseItem item, int position);

        void onLikeClick(View view, BaseItem item);

        void onShareClick(View view, BaseItem item);

        void onOptionClick(View view, BaseItem item);

        void onContentClick(View view, BaseItem item);
    }

    /**
     * Screen width, read once in initViews.
     */
    protected int viewWidth;
    private OnFeedActionListener listener;
    protected DisplayImageOptions displayOptions;
    protected ImageLoader imageLoader;
    protected CircleImageView avatar;
    protected TextView nickname;
    protected TextView time;
    protected ImageView badge;
    protected TextView description;
    protected TextView addDescription;
    protected TextView downloadButton;
    protected TextView shareButton;
    protected TextView likeButton;
    protected TextView replyCount;
    protected TextView extraText;
    /**
     * Not assigned in this class; it must be set before loadImage runs, because loadImage
     * dereferences it.
     */
    public ImageView picture;
    private RelativeLayout contentLayout;
    /**
     * Set by select, cleared by deselect and by a bind to a different item, and reported by
     * isPlaying.
     */
    public boolean selected = false;
    protected BaseItem item;
    /**
     * Set by startDownload and cleared by cancelDownload or by a bind to a different item; nothing
     * in this class clears it when a download ends.
     */
    protected boolean downloading = false;
    /**
     * True only after the image requested by the latest loadImage has finished loading; bindData
     * clears it.
     */
    private boolean loaded = false;

    public FeedViewHolder(View parent) {
        super(parent);
        // initViews runs from the constructor, so an override runs before the subclass's field
        // initializers and must not depend on them.
        initViews();
    }

    /**
     * Holders are recycled, so bindData has to reset every view and flag it touches for each new
     * item, and a row taking another item first drops the previous item's download and file.
     */
    public final void bind(BaseItem data) {
        // Identity comparison: rebinding the same object keeps the download subscription,
        // downloading and selected as they are.
        if (data != item) {
            // Must run before item is replaced, since DownloadManager's map is keyed by this
            // holder and not by the item.
            DownloadManager.getInstance().release(this);
            downloading = false;
            selected = false;
            reset();
        }
        this.item = data;
        bindData();
    }

    /**
     * Clears what the row kept for its previous item.
     */
    protected void reset() {
    }

    public final BaseItem getItem() {
        return this.item;
    }

    public final boolean isDownloading() {
        return this.downloading;
    }

    public final boolean isLoaded() {
        return loaded;
    }

    public boolean isDownloaded() {
        // The existence check comes first because isFileMatched reads the whole cached file to
        // hash it. Valid only after bind, since both checks dereference item.
        return hasDownloadedFile() || isFileMatched();
    }

    public boolean isFileMatched() {
        // The cache file is named by the hash alone, the same name startDownload gives it.
        File file = new File(AppPaths.CACHE_DIR + this.item.hash);
        boolean matched = false;
        if (file.exists()) {
            try {
                String fileHash = EncryptUtils.getFileDigest(file, "MD5");
                // Matches only when the digest string equals item.hash exactly, so both must use
                // the same case and encoding. A null digest or a read error throws inside the try
                // and counts as no match.
                matched = fileHash.equals(this.item.hash);
            } catch (Exception e) {
            }
        }
        return matched;
    }

    public final boolean hasDownloadedFile() {
        boolean flag = false;
        File file;
        // Only existence is checked. For an IMAGE item with hash h the path is SAVE_DIR + h +
        // ".png.xtmi"; any type other than GIF or IMAGE is looked up with the ".mp4.xtmv" suffix.
        if (this.item.type == BaseItem.ItemType.GIF) {
            file = new File(AppPaths.SAVE_DIR + this.item.hash + ".gif.xtmi");
            if (file.exists()) {
                flag = true;
            }
        } else if (this.item.type == BaseItem.ItemType.IMAGE) {
            file = new File(AppPaths.SAVE_DIR + this.item.hash + ".png.xtmi");
            if (file.exists()) {
                flag = true;
            }
        } else {
            file = new File(AppPaths.SAVE_DIR + this.item.hash + ".mp4.xtmv");
            if (file.exists()) {
                flag = true;
            }
        }
        return flag;
    }

    /**
     * The file lands in AppPaths.CACHE_DIR under item.hash. If this holder is still registered in
     * DownloadManager, a repeat call starts nothing.
     */
    public void startDownload() {
        // downloading is set even when DownloadManager ignores the call because this holder is
        // still registered.
        downloading = true;
        DownloadManager.getInstance().download(item.file, item.hash, AppPaths.CACHE_DIR, this);
    }

    public final void cancelDownload() {
        downloading = false;
        // The holder stays registered until the cancelled status arrives, so a startDownload right
        // after cancelDownload may start nothing.
        DownloadManager.getInstance().cancel(item.file);
    }

    public final boolean isPlaying() {
        return this.selected;
    }

    public void select() {
        selected = true;
    }

    public void deselect() {
        this.selected = false;
    }

    protected void initViews() {
        viewWidth = DisplayUtils.getScreenWidth();
        displayOptions = ImageOptions.getDefaultOptions();
        imageLoader = ImageLoader.getInstance();

        // The row layout must provide all these ids. Views given a listener are dereferenced here,
        // while description, replyCount and contentLayout are first used in bindData.
        avatar = (CircleImageView) itemView.findViewById(R.id.avatar);
        avatar.setOnClickListener(this);
        nickname = (TextView) itemView.findViewById(R.id.nickname);
        nickname.setOnClickListener(this);
        time = (TextView) itemView.findViewById(R.id.time);
        time.setOnClickListener(this);
        badge = (ImageView) itemView.findViewById(R.id.badge);
        badge.setOnClickListener(this);
        description = (TextView) itemView.findViewById(R.id.description);
        addDescription = (TextView) itemView.findViewById(R.id.add_description);
        addDescription.setOnClickListener(this);
        downloadButton = (TextView) itemView.findViewById(R.id.download_count);
        downloadButton.setOnClickListener(this);
        shareButton = (TextView) itemView.findViewById(R.id.share_count);
        shareButton.setOnClickListener(this);
        likeButton = (TextView) itemView.findViewById(R.id.like_count);
        likeButton.setOnClickListener(this);
        replyCount = (TextView) itemView.findViewById(R.id.reply_count);
        extraText = (TextView) itemView.findViewById(R.id.extra_text);
        contentLayout = (RelativeLayout) itemView.findViewById(R.id.content_layout);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int id = v.getId();
            // getAdapterPosition may be RecyclerView.NO_POSITION (-1) while the adapter is
            // updating; it is passed unchecked, and only to onDownloadClick.
            int position = getAdapterPosition();
            switch (id) {
                // Avatar, nickname and time all lead to onAccountClick.
                case R.id.avatar:
                    listener.onAccountClick(v, item);
                    break;
                case R.id.nickname:
                    listener.onAccountClick(v, item);
                    break;
                case R.id.time:
                    listener.onAccountClick(v, item);
                    break;
                case R.id.badge:
                    listener.onOptionClick(v, item);
                    break;
                case R.id.add_description:
                    listener.onAddDescriptionClick(v, item);
                    break;
                case R.id.download_count:
                    listener.onDownloadClick(v, item, position);
                    break;
                case R.id.share_count:
                    listener.onShareClick(v, item);
                    break;
                case R.id.like_count:
                    listener.onLikeClick(v, item);
                    break;
                case R.id.content_layout:
                    listener.onContentClick(v, item);
                    break;
                default:
                    break;
            }
        }
    }

    public final void setListener(OnFeedActionListener listener) {
        this.listener = listener;
    }

    protected void bindData() {
        // Cleared on every bind so a holder reused for another item does not report the previous
        // image as loaded.
        loaded = false;
        imageLoader.displayImage(item.avatar, avatar, displayOptions);
        nickname.setText(item.owner);
        time.setText(TimeUtils.formatTime(item.uploadTime));
        // item.ownerId must be non-null. No one is the owner while logged out.
        boolean isOwner = item.ownerId.equals(AccountManager.getInstance().getUserId());
        if (isOwner) {
            badge.setImageResource(R.drawable.overflow_clicked);
        } else {
            badge.setImageResource(R.drawable.overflow);
        }
        description.setText(item.description);
        // The add-description prompt replaces the caption only for the logged-in owner of an item
        // with no description; otherwise the caption shows whenever there is text.
        if (AccountManager.getInstance().isLoggedIn() && TextUtils.isEmpty(item.description) && isOwner) {
            addDescription.setVisibility(View.VISIBLE);
            description.setVisibility(View.GONE);
        } else {
            addDescription.setVisibility(View.GONE);
            if (TextUtils.isEmpty(item.description)) {
                description.setVisibility(View.GONE);
            } else {
                description.setVisibility(View.VISIBLE);
            }
        }
        downloadButton.setText(DisplayUtils.formatCount(item.saveCount));
        shareButton.setText(DisplayUtils.formatCount(item.shareCount));
        likeButton.setText(DisplayUtils.formatCount(item.likeCount));
        replyCount.setText(DisplayUtils.formatCount(item.viewCount));

        int resId = R.drawable.ic_category_favor_pic_default;
        if (item.liked) {
            resId = R.drawable.ic_category_favor_on;
        }
        // The cast assumes both drawables are bitmaps. setCompoundDrawables draws nothing without
        // bounds, so the bounds are set to the bitmap's own pixel size.
        BitmapDrawable drawableLeft = (BitmapDrawable) App.getInstance().getResources().getDrawable(resId);
        drawableLeft.setBounds(0, 0, drawableLeft.getBitmap().getWidth(), drawableLeft.getBitmap().getHeight());
        likeButton.setCompoundDrawables(drawableLeft, null, null, null);

        contentLayout.setOnClickListener(this);

    }

    /**
     * Each call adds another child that fills the width and wraps its height, so calling it on
     * every bind would stack children.
     */
    protected final void addContentView(View view) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        contentLayout.addView(view, params);
    }

    protected final void loadImage() {
        // Only a non-empty thumbnail containing ':' is loaded; otherwise nothing is requested and
        // loaded stays false.
        if (!TextUtils.isEmpty(item.thumbnail) && item.thumbnail.contains(":")) {
            // Keep the part from ':' on and load it under the "networkcrypto" scheme
            String url = "networkcrypto" + item.thumbnail.substring(item.thumbnail.indexOf(':'));
            // For a thumbnail "abc:def" the url is "networkcrypto:def". The tag records the latest
            // request so a late callback from an earlier request can be recognised.
            picture.setTag(url);
            imageLoader.displayImage(url, picture, displayOptions, new ImageLoadingListener() {
                        @Override
                        public final void onLoadingStarted(String imageUri, View view) {
                            // FIT_XY while loading or after a failure; CENTER_CROP only once the
                            // matching image arrives.
                            picture.setScaleType(ImageView.ScaleType.FIT_XY);
                        }

                        @Override
                        public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            picture.setScaleType(ImageView.ScaleType.FIT_XY);
                            Analytics.onEvent("base_file_fail");
                        }

                        @Override
                        public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // A recycled holder may have requested a newer url since; only the
                            // request matching the current tag changes the scale type and sets
                            // loaded.
                            if (imageUri.equals(picture.getTag().toString())) {
                                picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                loaded = true;
                            }
                        }

                        @Override
                        public final void onLoadingCancelled(String imageUri, View view) {
                        }
                    }
            );
        }
    }

}
