package com.leo.privacyshare.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.leo.network.OkJson;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.AppPaths;
import com.leo.privacyshare.R;
import com.leo.privacyshare.basedetail.BaseItem;
import com.leo.privacyshare.database.ClassifyDao;
import com.leo.privacyshare.fileclassify.FileClassify;
import com.leo.privacyshare.manager.LocalPrivacyManager;
import com.leo.privacyshare.manager.ServiceRegistry;
import com.leo.privacyshare.ui.activity.BaseActivity;
import com.leo.privacyshare.utils.DownloadTask;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.StorageUtils;
import com.leo.privacyshare.utils.ToastUtils;
import com.leo.privacyshare.widget.dialog.ProgressDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The save flow's album chooser, started for request 2003 with "pos", "base_id" and, from the
 * feed, the item as "resource". It lists the private albums of classify_table and answers a choice
 * with resultCode 2003 and classify_name, base_resource (the item), position (the "pos" given) and
 * either have_hide (the file is saved already) or need_download (the feed downloads and saves it).
 * A caller that hands over no item (the viewer) has its file saved here before the answer: the
 * item is the one it put in BaseManager's pending items, else the manager's item at "pos". Back
 * closes the list without an answer.
 */
public class ChooseClassifyActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = ChooseClassifyActivity.class.getSimpleName();
    private List<FileClassify> albums = new ArrayList<>();
    private BaseItem item;
    private int position;
    private boolean callerSaves;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_classify);
        position = getIntent().getIntExtra("pos", -1);
        item = (BaseItem) getIntent().getSerializableExtra("resource");
        callerSaves = item != null;
        List<BaseItem> pending = BaseManager.getInstance().getPendingItems();
        if (item == null) {
            item = pending.isEmpty() ? BaseManager.getInstance().getDetailItems().get(position)
                    : pending.get(pending.size() - 1);
        }
        pending.clear();

        ClassifyDao classifyDao = new ClassifyDao(this);
        try {
            classifyDao.openDatabase();
            albums = classifyDao.getAllClassify();
        } catch (Exception e) {
            LogUtils.error(TAG, "albums: " + e);
        }
        List<String> names = new ArrayList<>();
        for (FileClassify album : albums) {
            names.add(album.name);
        }
        ListView listView = (ListView) findViewById(R.id.classify_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        findViewById(R.id.classify_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int which, long id) {
        String classifyName = albums.get(which).name;
        Intent data = new Intent();
        data.putExtra("classify_name", classifyName);
        data.putExtra("base_resource", item);
        data.putExtra("position", position);
        if (getSavedFile(item).exists()) {
            data.putExtra("have_hide", true);
        } else if (callerSaves) {
            data.putExtra("need_download", true);
        } else {
            save(classifyName, data);
            return;
        }
        setResult(2003, data);
        finish();
    }

    /**
     * BaseManager downloads a picture or GIF straight to its saved name, and a video into the cache
     * folder (unless it is there already), from where it is moved.
     */
    private void save(final String classifyName, final Intent data) {
        boolean started = BaseManager.getInstance().downloadFile(this, item, new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadUpdate(DownloadTask task) {
                if (task.getStatus() == DownloadTask.Status.COMPLETED) {
                    progressDialog.dismiss();
                    onSaved(classifyName, data);
                } else if (task.getStatus() == DownloadTask.Status.ERROR) {
                    progressDialog.dismiss();
                    ToastUtils.show(R.string.viewer_save_failed);
                } else if (task.getTotalSize() > 0) {
                    progressDialog.setProgress((int) (task.getDownloadedSize() * 100 / task.getTotalSize()));
                }
            }
        }, false, -1);
        if (started) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitleText(getString(R.string.viewer_saving));
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } else {
            onSaved(classifyName, data);
        }
    }

    private void onSaved(String classifyName, Intent data) {
        File savedFile = getSavedFile(item);
        if (item.type == BaseItem.ItemType.VIDEO) {
            new File(AppPaths.CACHE_DIR + item.hash).renameTo(savedFile);
        }
        StorageUtils.importFile(savedFile.getPath(), classifyName, this, null);
        ((LocalPrivacyManager) ServiceRegistry.getManager("mgr_local_privacy")).refresh();
        BaseManager.getInstance().saveFile(item.resourceId, getIntent().getStringExtra("base_id"), item.ownerId,
                new XbaseSubscriber<OkJson<String>>());
        setResult(2003, data);
        finish();
    }

    /** The saved copy: the hash plus ".mp4.xtmv", ".gif.xtmi" or ".png.xtmi" in the save folder. */
    static File getSavedFile(BaseItem item) {
        String extension = item.type == BaseItem.ItemType.VIDEO ? ".mp4.xtmv"
                : item.type == BaseItem.ItemType.GIF ? ".gif.xtmi" : ".png.xtmi";
        return new File(AppPaths.SAVE_DIR + item.hash + extension);
    }
}
