// Stand-in for the maker's image loader listener (com.leo.imageloader.core.ImageLoadingListener), as in Universal-Image-Loader.
package com.leo.imageloader.core;

import android.graphics.Bitmap;
import android.view.View;

public interface ImageLoadingListener {
    void onLoadingStarted(String imageUri, View view);

    void onLoadingFailed(String imageUri, View view, FailReason failReason);

    void onLoadingComplete(String imageUri, View view, Bitmap loadedImage);

    void onLoadingCancelled(String imageUri, View view);
}
