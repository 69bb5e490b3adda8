package com.leo.privacyshare.utils;

import java.io.File;
import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;

public class GifLoader {

    /**
     * The file as an animated drawable, or null when it can't be read or decoded.
     */
    public static GifDrawable load(File file) {
        try {
            return new GifDrawable(file);
        } catch (IOException e) {
            LogUtils.error("GifLoader", "load " + file + ": " + e);
            return null;
        }
    }
}
