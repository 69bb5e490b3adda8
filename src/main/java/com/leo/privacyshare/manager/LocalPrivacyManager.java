package com.leo.privacyshare.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.StorageUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The private gallery's albums, as StorageUtils.importFile fills them: each album name with the
 * paths of its saved files.
 */
public class LocalPrivacyManager {

    /**
     * Reads the albums again after a change on disk, dropping the files that are no longer there.
     */
    @SuppressWarnings("unchecked")
    public synchronized void refresh() {
        SharedPreferences albums = App.getInstance().getSharedPreferences(StorageUtils.PRIVATE_ALBUMS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = albums.edit();
        for (Map.Entry<String, ?> album : albums.getAll().entrySet()) {
            Set<String> kept = new HashSet<>();
            for (String path : (Set<String>) album.getValue()) {
                if (new File(path).exists()) {
                    kept.add(path);
                }
            }
            editor.putStringSet(album.getKey(), kept);
        }
        editor.apply();
    }
}
