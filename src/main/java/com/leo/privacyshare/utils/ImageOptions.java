package com.leo.privacyshare.utils;

import com.leo.imageloader.DisplayImageOptions;
import com.leo.privacyshare.R;

/**
 * The image loader's display options, one set per kind of picture. Both keep the file on disk,
 * because the callers read the cached file back to tell a GIF from a still picture.
 */
public class ImageOptions {

    /** Category icons and avatars: the grey group placeholder while loading. */
    public static DisplayImageOptions getDefaultOptions() {
        return cached(R.drawable.icon_group_default);
    }

    /** Base covers: the square placeholder while loading. */
    public static DisplayImageOptions getThumbnailOptions() {
        return cached(R.drawable.default_square_pic);
    }

    static DisplayImageOptions cached(int loadingImage) {
        return new DisplayImageOptions.Builder()
                .showImageOnLoading(loadingImage)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }
}
