/*
 * Feed holder that plays an item's video in a TextureView over its still picture. The video path
 * comes from a saved or cached file in bindData, or from a finished download. A player can only be
 * prepared once the texture's Surface exists. So select and onSuccess set pendingPlay when there
 * is none, and prepareMediaPlayer starts playback once the surface arrives. The texture stays
 * transparent until the first frame renders, and then the picture fades out. When the surface is
 * destroyed, the player is released on a computation thread and FadeSubscriber restores the
 * picture on the main thread.
 */
package com.leo.privacyshare.base.holder;

import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.leo.privacyshare.App;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.R;
import com.leo.privacyshare.base.feed.FeedViewHolder;

import java.io.File;
import java.io.IOException;

public final class VideoHolder extends FeedViewHolder
        implements MediaPlayer.OnInfoListener, TextureView.SurfaceTextureListener {
    /**
     * Package-private so ReleaseTask and FadeSubscriber can reach this field and mediaPlayer.
     */
    TextureView textureView;
    MediaPlayer mediaPlayer;
    private Surface surface;
    private View retryView;
    private ProgressBar progressBar;
    /**
     * Records a start requested before a surface existed; prepareMediaPlayer consumes it, and
     * deselect and reset clear it.
     */
    private boolean pendingPlay = false;
    /**
     * Empty means no playable file is known; isDownloaded and onSurfaceTextureAvailable test for
     * that.
     */
    private String videoPath = "";

    public VideoHolder(View itemView) {
        super(itemView);
    }

    @Override
    public final void onProgress(final int progress) {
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
        // After a download the cached file becomes the source, replacing any path set in
        // bindData.
        videoPath = AppPaths.CACHE_DIR + item.hash;
        // No surface yet: remember the request so onSurfaceTextureAvailable can prepare the player
        // and prepareMediaPlayer can start it.
        if (surface == null) {
            pendingPlay = true;
        } else {
            prepareMediaPlayer();
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
        }
    }

    @Override
    public final void select() {
        retryView.setVisibility(View.GONE);
        if (mediaPlayer != null) {
            // Resumes an existing player only when the holder is not already marked selected.
            if (!selected) {
                mediaPlayer.start();
                selected = true;
            }
        } else {
            if (surface == null) {
                pendingPlay = true;
            } else {
                prepareMediaPlayer();
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                    selected = true;
                }
            }
        }
    }

    @Override
    public final void deselect() {
        // Cancels a queued start, so a surface that appears later does not play a deselected item.
        pendingPlay = false;
        if (mediaPlayer != null) {
            selected = false;
            mediaPlayer.pause();
        }
    }

    @Override
    protected final void initViews() {
        super.initViews();
        View layout = View.inflate(App.getContext(), R.layout.list_item_feed_video, null);
        picture = (ImageView) layout.findViewById(R.id.feed_image);
        textureView = (TextureView) layout.findViewById(R.id.feed_video);
        progressBar = (ProgressBar) layout.findViewById(R.id.feed_progress);
        textureView.setSurfaceTextureListener(this);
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
            layoutParams.height = (int) ((float) item.height * viewWidth / item.width);
        } else {
            layoutParams.height = viewWidth;
        }
        picture.setLayoutParams(layoutParams);
        textureView.setLayoutParams(layoutParams);
        File videoFile = null;
        // The saved copy with the .mp4.xtmv suffix is preferred when hasDownloadedFile() is true.
        // With neither file present, videoPath stays as reset() left it for a new item.
        if (hasDownloadedFile()) {
            videoFile = new File(AppPaths.SAVE_DIR + item.hash + ".mp4.xtmv");
        } else if (isFileMatched()) {
            videoFile = new File(AppPaths.CACHE_DIR + item.hash);
        }
        if (videoFile != null) {
            videoPath = videoFile.getAbsolutePath();
        }
    }

    @Override
    protected final void reset() {
        pendingPlay = false;
        videoPath = "";
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // The texture is hidden so a reused holder shows its picture until the new video's first
        // frame renders.
        textureView.setAlpha(0);
        picture.setAlpha(1);
        progressBar.setVisibility(View.GONE);
        retryView.setVisibility(View.VISIBLE);
    }

    @Override
    public final boolean isDownloaded() {
        // A known path whose file exists counts as downloaded without asking the base class.
        if (!TextUtils.isEmpty(videoPath) && new File(videoPath).exists()) {
            return true;
        } else {
            return super.isDownloaded();
        }
    }

    @Override
    public final void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        // Wrapped once per texture; prepareMediaPlayer hands this Surface to each new player.
        this.surface = new Surface(surface);
        if (!TextUtils.isEmpty(videoPath)) {
            prepareMediaPlayer();
        }
    }

    @Override
    public final void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
        // Releasing runs on a computation thread; the fade back to the picture is observed on the
        // main thread.
        Observable.create(new ReleaseTask(this))
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new FadeSubscriber(this));
        // Cleared at once, so select and onSuccess queue pendingPlay until a new texture becomes
        // available.
        this.surface = null;
        return false;
    }

    @Override
    public final void onSurfaceTextureUpdated(final SurfaceTexture surface) {
    }

    private void prepareMediaPlayer() {
        // prepare() is synchronous and blocks until the source is ready. A player already made is
        // released first, and one whose source fails is released and dropped.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Looping keeps a feed video replaying while it stays selected.
        mediaPlayer.setLooping(true);
        mediaPlayer.setOnInfoListener(this);
        try {
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepare();
            if (pendingPlay) {
                mediaPlayer.start();
                pendingPlay = false;
            }
        } catch (IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public final boolean onInfo(final MediaPlayer mp, final int what, final int extra) {
        // Waiting for the first rendered frame before the swap keeps a blank texture from showing
        // over the picture.
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            textureView.setAlpha(1);
            ViewCompat.animate(picture).alpha(0).start();
        }
        // Returns false, which marks the info event as not handled.
        return false;
    }

    @Override
    public final void startDownload() {
        super.startDownload();
        retryView.setVisibility(View.GONE);
    }

    @Override
    public final void onClick(final View v) {
        switch (v.getId()) {
            case R.id.feed_retry:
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
