package com.leo.privacyshare;

import com.leo.privacyshare.utils.StorageUtils;

/**
 * The app's folders, each ending in "/".
 */
public class AppPaths {
    /** Downloads in progress or kept for viewing, each under the file's hash. */
    public static final String CACHE_DIR = StorageUtils.getRootPath() + "/.XBaseGallery/cache/";
    /** Saved files: the hash plus ".png.xtmi", ".gif.xtmi" or ".mp4.xtmv". */
    public static final String SAVE_DIR = StorageUtils.getRootPath() + "/.XBaseGallery/Download/";
}
