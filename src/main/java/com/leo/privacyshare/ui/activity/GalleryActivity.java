/*
 * Fills the device picker from the private albums instead of the device's media. For each album
 * row of classify_table, loadItems reads that album's saved paths from the PRIVATE_ALBUMS
 * preferences and turns each path into an upload task. Each task passes true as its third
 * argument, and its type comes from the file-name suffix. Everything else, including selection and
 * upload, comes from SystemGalleryActivity.
 */
package com.leo.privacyshare.ui.activity;

import android.media.MediaMetadataRetriever;

import com.leo.privacyshare.LocalBaseManager.UploadTask;
import com.leo.privacyshare.R;
import com.leo.privacyshare.database.ClassifyDao;
import com.leo.privacyshare.fileclassify.FileClassify;
import com.leo.privacyshare.utils.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Picks files of the app's private albums (classify_table) for the base of extra base_id. An
 * album's files are the paths StorageUtils.importFile keeps under its name, as saved files are
 * named: ".mp4.xtmv" a video, ".gif.xtmi" a GIF, any other a picture.
 */
public class GalleryActivity extends SystemGalleryActivity {

    @Override
    protected int getTitleRes() {
        return R.string.gallery_albums_title;
    }

    @Override
    protected List<UploadTask> loadItems() {
        List<UploadTask> found = new ArrayList<>();
        ClassifyDao classifyDao = new ClassifyDao(this);
        try {
            classifyDao.openDatabase();
        } catch (SQLDataException e) {
            // If the database cannot be opened, the grid is simply empty.
            return found;
        }
        for (FileClassify album : classifyDao.getAllClassify()) {
            for (String path : getSharedPreferences(StorageUtils.PRIVATE_ALBUMS, MODE_PRIVATE)
                    .getStringSet(album.name, new HashSet<String>())) {
                File file = new File(path);
                // For example, "a.mp4.xtmv" gets type 1 and a duration read from the file,
                // "b.gif.xtmi" type 3, and "c.jpg" type 2 with duration 0.
                int type = file.getName().endsWith(".mp4.xtmv") ? 1 : file.getName().endsWith(".gif.xtmi") ? 3 : 2;
                found.add(new UploadTask(file.getPath(), baseId, true, type, type == 1 ? duration(file) : 0));
            }
        }
        return found;
    }

    private static long duration(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getPath());
            // The duration comes back as a string of milliseconds. If the key is missing,
            // parseLong throws NumberFormatException, a RuntimeException, so the duration falls
            // back to 0. It also falls back to 0 for a file the retriever cannot read.
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                // Runs whether or not reading succeeded, so the retriever is released on every
                // path.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
