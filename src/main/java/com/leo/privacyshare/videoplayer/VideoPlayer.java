package com.leo.privacyshare.videoplayer;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.R;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.ui.activity.BaseActivity;

import java.io.File;

/**
 * Plays one video full screen and closes at its end. The viewer hands over a local file as
 * "filepath"; the feed hands over the item as "extra_base_resource", whose saved or downloaded
 * copy plays when there is one, else the file's address.
 */
public class VideoPlayer extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        String path = getIntent().getStringExtra("filepath");
        if (path == null) {
            path = getVideoPath((BaseItem) getIntent().getSerializableExtra("extra_base_resource"));
        }
        VideoView videoView = findViewById(R.id.video_view);
        videoView.setMediaController(new MediaController(this));
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setVideoPath(path);
        videoView.start();
    }

    /**
     * The saved copy (hash + ".mp4.xtmv" in the save folder), else the downloaded one (hash in the
     * cache folder), else the file's address.
     */
    static String getVideoPath(BaseItem item) {
        File saved = new File(AppPaths.SAVE_DIR + item.hash + ".mp4.xtmv");
        if (saved.exists()) {
            return saved.getPath();
        }
        File cached = new File(AppPaths.CACHE_DIR + item.hash);
        return cached.exists() ? cached.getPath() : item.file;
    }
}
