package com.leo.privacyshare.utils;

import android.os.Environment;

import java.io.Closeable;
import java.io.IOException;

public class StorageUtils {

    /**
     * The root of the shared storage, without a trailing "/".
     */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static void closeQuietly(Closeable closeable) {
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
