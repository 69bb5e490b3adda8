// Stand-in for the maker's image loader fade-in displayer (com.leo.imageloader.core.FadeInBitmapDisplayer): Universal-Image-Loader's.
package com.leo.imageloader.core;

public class FadeInBitmapDisplayer extends com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer {
    public FadeInBitmapDisplayer(int durationMillis) {
        super(durationMillis);
    }
}
