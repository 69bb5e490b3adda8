/*
 * Lets the user tick media in a grid and hand the ticked items to LocalBaseManager as upload
 * tasks. onCreate reads base_id, asks loadItems for the candidates and shows them through an
 * ArrayAdapter over items. GalleryActivity overrides loadItems, and getTitleRes, to reuse all of
 * this for another source. chosen holds the ticked tasks in tap order and decides each cell's
 * check mark. The upload button passes chosen on, if it has any, and closes the screen.
 */
package com.leo.privacyshare.ui.activity;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.LocalBaseManager.UploadTask;
import com.leo.privacyshare.R;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures and videos of the device for the base of extra base_id; the chosen ones become
 * upload tasks of LocalBaseManager.
 */
public class SystemGalleryActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {
    /**
     * Read before loadItems runs, since every task created there carries it; a missing extra
     * leaves it null.
     */
    protected String baseId;
    private final List<UploadTask> items = new ArrayList<>();
    private final List<UploadTask> chosen = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);
        baseId = getIntent().getStringExtra("base_id");
        ((CommonTitleBar) findViewById(R.id.gallery_title_bar)).setTitle(getTitleRes());
        // items must be filled before the adapter is built; nothing in this class reloads it
        // afterwards.
        items.addAll(loadItems());
        adapter = new ArrayAdapter<UploadTask>(this, 0, items) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, parent, false);
                }
                // Image and check state are set on every bind, so a recycled cell never keeps the
                // previous item's thumbnail or tick.
                ImageLoader.getInstance().displayImage("file://" + items.get(position).assetPath,
                        view.findViewById(R.id.gallery_thumb));
                view.findViewById(R.id.gallery_check).setVisibility(
                        chosen.contains(items.get(position)) ? View.VISIBLE : View.GONE);
                return view;
            }
        };
        GridView grid = findViewById(R.id.gallery_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        findViewById(R.id.gallery_upload).setOnClickListener(this);
    }

    protected int getTitleRes() {
        return R.string.gallery_device_title;
    }

    /** The device's pictures (GIFs apart) and then its videos, newest first. */
    protected List<UploadTask> loadItems() {
        List<UploadTask> found = new ArrayList<>();
        // The second column differs per query: for pictures it is the MIME type, used to spot
        // GIFs, and for videos it is the duration.
        query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.MIME_TYPE, found);
        query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.DURATION, found);
        return found;
    }

    private void query(Uri uri, String column, List<UploadTask> found) {
        Cursor cursor = getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA,
                column}, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC");
        // A null cursor adds nothing, and loading goes on with the next query.
        if (cursor == null) {
            return;
        }
        // The column passed in decides the kind, so no extra flag is needed. A video row reads
        // column 1 as its duration, and a picture row reads it as its MIME type.
        boolean video = MediaStore.Video.Media.DURATION.equals(column);
        while (cursor.moveToNext()) {
            // For example, a picture with "image/gif" becomes type 3, one with "image/jpeg" type
            // 2, and every video row type 1.
            int type = video ? 1 : "image/gif".equals(cursor.getString(1)) ? 3 : 2;
            found.add(new UploadTask(cursor.getString(0), baseId, false, type, video ? cursor.getLong(1) : 0));
        }
        cursor.close();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // remove returns false when the task was not ticked, so each tap toggles: the first tap
        // adds it, the second takes it out.
        if (!chosen.remove(items.get(position))) {
            chosen.add(items.get(position));
        }
        adapter.notifyDataSetChanged();
    }

    /** The upload button. */
    @Override
    public void onClick(View v) {
        if (!chosen.isEmpty()) {
            // An empty selection adds no tasks, but the screen closes either way.
            LocalBaseManager.Instance.addTasks(chosen);
        }
        finish();
    }
}
