/*
 * Feed holder that shows a still picture and, once the item's GIF file is on disk, plays it in a
 * GifImageView on top. bindData sizes both views and tries to load the file, select starts
 * playback, deselect stops it, and reset restores the still-picture state for reuse. The download
 * callbacks from the base class switch the progress bar and retry view. A retry tap either plays a
 * file that is already downloaded or starts a download. The decoded drawable is held only weakly,
 * so select reloads it from disk when it has been collected.
 */
package com.leo.privacyshare.base.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.leo.privacyshare.App;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.feed.FeedViewHolder;
import com.leo.privacyshare.utils.GifLoader;

import java.io.File;
import java.lang.ref.WeakReference;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public final class GifHolder extends FeedViewHolder {
    private GifImageView gifView;
    private View retryView;
    private ProgressBar progressBar;
    /**
     * Null until a file loads, and set back to null by reset.
     */
    private WeakReference<GifDrawable> gifRef;

    public GifHolder(final View itemView) {
        super(itemView);
    }

    @Override
    public final void onProgress(final int progress) {
        // Only reveals the bar; the progress value itself is not shown.
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onFailed() {
        this.downloading = false;
        progressBar.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onSuccess() {
        progressBar.setVisibility(View.GONE);
        this.downloading = false;
        // The finished download is read from the cache directory. If loading returns null, the
        // static picture and retry view stay as they were.
        GifDrawable gif = GifLoader.load(new File(AppPaths.CACHE_DIR + item.hash));
        if (gif != null) {
            gifRef = new WeakReference<>(gif);
            gifView.setImageDrawable(gifRef.get());
            gifView.setVisibility(View.VISIBLE);
            picture.setVisibility(View.GONE);
            retryView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void select() {
        super.select();
        // Reload when nothing was loaded yet, the drawable was collected, or it was recycled.
        if (this.gifRef == null || this.gifRef.get() == null || this.gifRef.get().isRecycled()) {
            // With no saved or cached file this leaves gifRef as it was, and nothing is shown.
            loadGifFile();
        }
        // One strong reference, as the drawable may be collected between two get() calls.
        GifDrawable gif = this.gifRef == null ? null : this.gifRef.get();
        if (gif != null) {
            this.gifView.setImageDrawable(gif);
            gif.start();
            this.gifView.setVisibility(View.VISIBLE);
            this.picture.setVisibility(View.GONE);
            this.retryView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void deselect() {
        super.deselect();
        // Stop only a drawable that is still held and not recycled.
        if (this.gifRef != null && this.gifRef.get() != null && !this.gifRef.get().isRecycled()) {
            this.gifRef.get().stop();
        }
    }

    @Override
    public final boolean isFileMatched() {
        // Checks only the cache path; the saved copy is found through hasDownloadedFile() instead.
        return new File(AppPaths.CACHE_DIR + item.hash).exists();
    }

    @Override
    protected final void reset() {
        // Returns the holder to its pre-load look: no drawable, still picture visible, retry
        // offered, progress hidden.
        gifRef = null;
        gifView.setImageDrawable(null);
        gifView.setVisibility(View.GONE);
        picture.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
    }

    @Override
    protected final void initViews() {
        super.initViews();
        View layout = View.inflate(App.getContext(), R.layout.list_item_feed_image_gif, null);
        gifView = (GifImageView) layout.findViewById(R.id.feed_image_gif);
        picture = (ImageView) layout.findViewById(R.id.feed_image);
        progressBar = (ProgressBar) layout.findViewById(R.id.feed_progress);
        retryView = layout.findViewById(R.id.feed_retry);
        retryView.setOnClickListener(this);

        addContentView(layout);
    }

    @Override
    protected final void bindData() {
        super.bindData();
        loadImage();
        // full width, height scaled to keep the item's aspect ratio
        ViewGroup.LayoutParams layoutParams = picture.getLayoutParams();
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (item.height != 0 && item.width != 0) {
            // Multiplying as float before dividing avoids integer truncation; e.g. a 400x300 item
            // in a 1080-wide view gives 300 * 1080 / 400 = 810.
            layoutParams.height = (int) ((float) item.height * viewWidth / item.width);
        } else {
            // A zero width or height would divide by zero or give no height, so the view falls
            // back to a square.
            layoutParams.height = viewWidth;
        }
        picture.setLayoutParams(layoutParams);
        gifView.setLayoutParams(layoutParams);
        // Only decodes the drawable here; it is shown and started later by select().
        loadGifFile();
    }

    private void loadGifFile() {
        File gifFile = null;
        // The saved copy with the .gif.xtmi suffix wins when hasDownloadedFile() is true. The
        // cached download is used only otherwise.
        if (hasDownloadedFile()) {
            gifFile = new File(AppPaths.SAVE_DIR + item.hash + ".gif.xtmi");
        } else if (isFileMatched()) {
            gifFile = new File(AppPaths.CACHE_DIR + item.hash);
        }
        if (gifFile != null) {
            // A null result leaves gifRef unchanged.
            GifDrawable gif = GifLoader.load(gifFile);
            if (gif != null)
                gifRef = new WeakReference<>(gif);
        }
    }

    @Override
    public final void startDownload() {
        super.startDownload();
        // Hidden while the download runs; onFailed shows it again.
        retryView.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.feed_retry:
                // When a file is already present, a retry tap plays it instead of downloading
                // again.
                if (isDownloaded()) {
                    select();
                } else {
                    startDownload();
                }
                break;
            default:
                super.onClick(v);
                break;
        }
    }
}
