/*
 * Mirrors LocalBaseManager's task list in a ListView. onCreate copies the tasks into tasks and
 * registers for onChange, which copies them again on the UI thread; onDestroy unregisters. To tell
 * the caller whether its feed should reload, the screen counts the tasks for baseId on entry and
 * again in finish. A lower count at the end is reported as toFresh.
 */
package com.leo.privacyshare.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.leo.imageloader.ImageLoader;
import com.leo.privacyshare.LocalBaseManager;
import com.leo.privacyshare.LocalBaseManager.UploadTask;
import com.leo.privacyshare.R;
import com.leo.privacyshare.UploadTaskListener;
import com.leo.privacyshare.widget.CommonTitleBar;

import java.util.ArrayList;
import java.util.List;

/**
 * The upload tasks with their state; a failed one is retried from its row. Opened from the feed of
 * the base of extra base_id, it answers RESULT_OK with toFresh true when an upload into that base
 * finished meanwhile.
 */
public class UploadActivity extends BaseActivity implements UploadTaskListener {
    private String baseId;
    private int baseTaskCount;
    private final List<UploadTask> tasks = new ArrayList<>();
    private BaseAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload);
        ((CommonTitleBar) findViewById(R.id.upload_title_bar)).setTitle(R.string.upload_title);
        baseId = getIntent().getStringExtra("base_id");
        // Taken before the listener is registered, as the baseline that finish compares against.
        baseTaskCount = countBaseTasks();
        tasks.addAll(LocalBaseManager.Instance.getTasks());
        adapter = new ArrayAdapter<UploadTask>(this, 0, tasks) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_upload, parent, false);
                }
                // Final so the click listener can use it; the listener is set again on every bind,
                // so a recycled row retries the task it now shows.
                final UploadTask task = tasks.get(position);
                ImageLoader.getInstance().displayImage("file://" + task.assetPath,
                        view.findViewById(R.id.upload_thumb));
                ((TextView) view.findViewById(R.id.upload_state)).setText(task.failed
                        ? R.string.upload_state_failed : R.string.upload_state_running);
                View retry = view.findViewById(R.id.upload_retry);
                retry.setVisibility(task.failed ? View.VISIBLE : View.GONE);
                retry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LocalBaseManager.Instance.retry(task);
                    }
                });
                return view;
            }
        };
        ((ListView) findViewById(R.id.upload_list)).setAdapter(adapter);
        LocalBaseManager.Instance.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBaseManager.Instance.removeListener(this);
    }

    @Override
    public void onChange() {
        // runOnUiThread keeps every change to tasks on the UI thread, where the adapter reads it,
        // whatever thread calls onChange.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tasks.clear();
                tasks.addAll(LocalBaseManager.Instance.getTasks());
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void finish() {
        // For example, two tasks for this base on entry and one on leaving gives toFresh true; a
        // count that stays the same or grows gives false. The result is set on every exit through
        // finish, back included.
        setResult(RESULT_OK, new Intent().putExtra("toFresh", countBaseTasks() < baseTaskCount));
        super.finish();
    }

    private int countBaseTasks() {
        int count = 0;
        for (UploadTask task : LocalBaseManager.Instance.getTasks()) {
            if (task.baseId.equals(baseId)) {
                count++;
            }
        }
        return count;
    }
}
