package com.leo.privacyshare.ui.activity;

import android.media.MediaMetadataRetriever;

import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.LocalBaseManager.UploadTask;
import com.leo.privacyshare.R;
import com.leo.privacyshare.database.ClassifyDao;
import com.leo.privacyshare.fileclassify.FileClassify;

import java.io.File;
import java.io.IOException;
import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks files of the app's private albums (classify_table) for the base of extra base_id. An
 * album's files are in its folder, AppPaths.SAVE_DIR plus the album's name, as saved files are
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
            return found;
        }
        for (FileClassify album : classifyDao.getAllClassify()) {
            File[] files = new File(AppPaths.SAVE_DIR, album.name).listFiles();
            for (File file : files == null ? new File[0] : files) {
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
            return Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }
}
