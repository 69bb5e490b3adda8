// Stand-in for the maker's image loader target size (com.leo.imageloader.core.ImageSize): Universal-Image-Loader's ImageSize.
package com.leo.imageloader.core;

public class ImageSize extends com.nostra13.universalimageloader.core.assist.ImageSize {
    public ImageSize(int width, int height) {
        super(width, height);
    }
}
