package com.leo.privacyshare;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.leo.network.OkJson;
import com.leo.network.XBaseHeader;
import com.leo.network.XbaseRequestClient;
import com.leo.network.XbaseSubscriber;
import com.leo.privacyshare.base.MyBaseBean;
import com.leo.privacyshare.database.DatabaseHelper;
import com.leo.privacyshare.database.LocalBaseDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The bases the signed-in user has joined, and the queue of uploads into bases (upload_cache_table).
 */
public enum LocalBaseManager {
    Instance;

    private final List<MyBaseBean> localBases = new ArrayList<>();

    public synchronized void reset() {
        localBases.clear();
    }

    /** Forgets a base the user has quit, here and in the joined-bases table. */
    public synchronized void removeBase(String baseId) {
        for (Iterator<MyBaseBean> it = localBases.iterator(); it.hasNext(); ) {
            if (baseId.equals(it.next().getId())) {
                it.remove();
            }
        }
        LocalBaseDao.Instance.delete(baseId);
    }

    private static final String UPLOAD_TABLE = "upload_cache_table";
    private static final String[] UPLOAD_COLUMNS = {"_id", "upload_asset_path", "upload_base_id",
            "upload_desc", "upload_is_fail", "upload_is_from_local", "upload_asset_type",
            "upload_video_length"};

    /** The uploads not done yet, as upload_cache_table keeps them; null until first asked for. */
    private List<UploadTask> tasks;
    private final List<UploadTaskListener> listeners = new ArrayList<>();

    /**
     * The uploads not done yet: those on their way and those that failed. A task leaves the list
     * once its file is in the base. The first call, at the app's start, loads the tasks left in
     * upload_cache_table and starts again the ones that had not failed.
     */
    public synchronized List<UploadTask> getTasks() {
        if (tasks == null) {
            tasks = new ArrayList<>();
            DatabaseHelper helper = new DatabaseHelper(App.getContext());
            Cursor cursor = helper.getWritableDatabase().query(UPLOAD_TABLE, UPLOAD_COLUMNS, null,
                    null, null, null, null);
            while (cursor.moveToNext()) {
                UploadTask task = new UploadTask(cursor.getString(1), cursor.getString(2),
                        cursor.getInt(5) == 1, cursor.getInt(6), cursor.getLong(7));
                task.id = cursor.getString(0);
                task.desc = cursor.getString(3);
                task.failed = cursor.getInt(4) == 1;
                tasks.add(task);
            }
            cursor.close();
            helper.close();
            for (UploadTask task : tasks) {
                if (!task.failed) {
                    upload(task);
                }
            }
        }
        return new ArrayList<>(tasks);
    }

    /** True while no task has failed: the rest are on their way. */
    public synchronized boolean isAllSucceeded() {
        for (UploadTask task : getTasks()) {
            if (task.failed) {
                return false;
            }
        }
        return true;
    }

    public synchronized void addListener(UploadTaskListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeListener(UploadTaskListener listener) {
        listeners.remove(listener);
    }

    /** Keeps the new tasks in upload_cache_table and starts their uploads. */
    public synchronized void addTasks(List<UploadTask> newTasks) {
        getTasks();
        for (UploadTask task : newTasks) {
            tasks.add(task);
            store(task, true);
            upload(task);
        }
        notifyListeners();
    }

    /** Uploads a failed task again. */
    public synchronized void retry(UploadTask task) {
        task.failed = false;
        store(task, true);
        notifyListeners();
        upload(task);
    }

    private void upload(final UploadTask task) {
        File file = new File(task.assetPath);
        Map<String, String> headers = XBaseHeader.Instance.getHeadersMap();
        // The multipart body brings its own Content-Type, with the boundary.
        headers.remove("Content-Type");
        XbaseRequestClient.Instance.getTestApiService().uploadFile(headers, task.baseId, task.desc,
                task.assetType, task.videoLength, MultipartBody.Part.createFormData("file",
                        file.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), file)))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new XbaseSubscriber<OkJson<String>>() {
                    @Override
                    public void onNext(OkJson<String> response) {
                        super.onNext(response);
                        onUploaded(task, response.ok);
                    }

                    @Override
                    public void onError(Throwable e) {
                        super.onError(e);
                        onUploaded(task, false);
                    }
                });
    }

    private synchronized void onUploaded(UploadTask task, boolean ok) {
        if (ok) {
            tasks.remove(task);
        } else {
            task.failed = true;
        }
        store(task, !ok);
        notifyListeners();
    }

    /** Writes the task's row, or with keep false deletes it. */
    private static void store(UploadTask task, boolean keep) {
        DatabaseHelper helper = new DatabaseHelper(App.getContext());
        SQLiteDatabase db = helper.getWritableDatabase();
        if (keep) {
            ContentValues values = new ContentValues();
            values.put(UPLOAD_COLUMNS[0], task.id);
            values.put(UPLOAD_COLUMNS[1], task.assetPath);
            values.put(UPLOAD_COLUMNS[2], task.baseId);
            values.put(UPLOAD_COLUMNS[3], task.desc);
            values.put(UPLOAD_COLUMNS[4], task.failed ? 1 : 0);
            values.put(UPLOAD_COLUMNS[5], task.fromLocal ? 1 : 0);
            values.put(UPLOAD_COLUMNS[6], task.assetType);
            values.put(UPLOAD_COLUMNS[7], task.videoLength);
            db.replace(UPLOAD_TABLE, null, values);
        } else {
            db.delete(UPLOAD_TABLE, "_id = ?", new String[]{task.id});
        }
        helper.close();
    }

    private void notifyListeners() {
        for (UploadTaskListener listener : new ArrayList<>(listeners)) {
            listener.onChange();
        }
    }

    /** A file on its way into a base: a row of upload_cache_table. */
    public static class UploadTask {
        public String id = UUID.randomUUID().toString();
        public final String assetPath;
        public final String baseId;
        public String desc;
        public boolean failed;
        /** From the app's private albums rather than the device's gallery. */
        public final boolean fromLocal;
        /** 1 video, 2 picture, 3 GIF. */
        public final int assetType;
        /** In ms, for a video. */
        public final long videoLength;

        public UploadTask(String assetPath, String baseId, boolean fromLocal, int assetType,
                          long videoLength) {
            this.assetPath = assetPath;
            this.baseId = baseId;
            this.fromLocal = fromLocal;
            this.assetType = assetType;
            this.videoLength = videoLength;
        }
    }
}
