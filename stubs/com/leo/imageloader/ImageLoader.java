// Stand-in for the maker's image loader (com.leo.imageloader.ImageLoader): hands each call on to Universal-Image-Loader.
package com.leo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.leo.imageloader.core.FailReason;
import com.leo.imageloader.core.ImageLoadingListener;
import com.leo.imageloader.core.ImageSize;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public final class ImageLoader {
    private static final ImageLoader INSTANCE = new ImageLoader();
    private final com.nostra13.universalimageloader.core.ImageLoader loader =
            com.nostra13.universalimageloader.core.ImageLoader.getInstance();

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void init(ImageLoaderConfiguration configuration) {
        loader.init(configuration.configuration);
    }

    public void displayImage(String uri, ImageView view) {
        loader.displayImage(uri, aware(uri, view, null));
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options) {
        loader.displayImage(uri, aware(uri, view, options), options(options));
    }

    public void displayImage(String uri, ImageView view, ImageLoadingListener listener) {
        loader.displayImage(uri, aware(uri, view, null), listener(listener));
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options, ImageLoadingListener listener) {
        loader.displayImage(uri, aware(uri, view, options), options(options), listener(listener));
    }

    public void displayImage(String uri, ImageView view, DisplayImageOptions options, ImageSize targetSize) {
        loader.displayImage(uri, aware(uri, view, options), options(options), targetSize, null, null);
    }

    public void loadImage(String uri, ImageLoadingListener listener) {
        loader.loadImage(uri, listener(listener));
    }

    public void loadImage(String uri, DisplayImageOptions options, ImageLoadingListener listener) {
        loader.loadImage(uri, options(options), listener(listener));
    }

    public void loadImage(String uri, ImageSize targetSize, DisplayImageOptions options, ImageLoadingListener listener) {
        loader.loadImage(uri, targetSize, options(options), listener(listener));
    }

    public DiskCache getDiskCache() {
        return loader.getDiskCache();
    }

    public void clearMemoryCache() {
        loader.clearMemoryCache();
    }

    public void pause() {
        loader.pause();
    }

    public void resume() {
        loader.resume();
    }

    /**
     * The view as Universal-Image-Loader fills it. For an empty address, where the options give no
     * image for that case, it would clear the view: instead the view shows the given options'
     * loading image, or without one keeps the placeholder that the caller set.
     */
    private static ImageViewAware aware(final String uri, ImageView view, final DisplayImageOptions options) {
        return new ImageViewAware(view) {
            @Override
            public boolean setImageDrawable(Drawable drawable) {
                if (drawable != null || !TextUtils.isEmpty(uri)) {
                    return super.setImageDrawable(drawable);
                }
                View shown = getWrappedView();
                return options == null || shown == null || !options.options.shouldShowImageOnLoading()
                        || super.setImageDrawable(options.options.getImageOnLoading(shown.getResources()));
            }
        };
    }

    // Null options fall back to the configuration's defaults, as in Universal-Image-Loader.
    private static com.nostra13.universalimageloader.core.DisplayImageOptions options(DisplayImageOptions options) {
        return options == null ? null : options.options;
    }

    private static com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener(
            final ImageLoadingListener listener) {
        return listener == null ? null : new SimpleImageLoadingListener() {
            @Override
            public void onLoadingStarted(String uri, View view) {
                listener.onLoadingStarted(uri, view);
            }

            @Override
            public void onLoadingFailed(String uri, View view,
                                        com.nostra13.universalimageloader.core.assist.FailReason reason) {
                listener.onLoadingFailed(uri, view, new FailReason(reason.getCause()));
            }

            @Override
            public void onLoadingComplete(String uri, View view, Bitmap image) {
                listener.onLoadingComplete(uri, view, image);
            }

            @Override
            public void onLoadingCancelled(String uri, View view) {
                listener.onLoadingCancelled(uri, view);
            }
        };
    }
}
