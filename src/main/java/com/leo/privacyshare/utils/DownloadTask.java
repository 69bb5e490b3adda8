/*
 * start() hands a request for the url to one OkHttp client shared by all tasks. OkHttp then calls
 * onResponse or onFailure on its own thread, and these write the temp file and call finish().
 * finish() moves status away from DOWNLOADING, and post() passes each update to the main thread
 * through MainThreadHelper. The status and size fields are volatile because the network thread
 * writes them while the main thread reads them. Set the listener before start(), or updates posted
 * before it is set are lost.
 */
package com.leo.privacyshare.utils;

import com.leo.privacyshare.MainThreadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fetches one file into dir under fileName. The bytes go to fileName + ".tmp" first, so the file
 * only appears once whole. The listener hears progress, then COMPLETED or ERROR, on the main
 * thread; a cancelled task turns ERROR and stays silent.
 */
public class DownloadTask implements Callback {

    public enum Status {
        DOWNLOADING, COMPLETED, ERROR
    }

    public interface DownloadListener {
        void onDownloadUpdate(DownloadTask task);
    }

    /**
     * Shared so every task runs on the same client's connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    private final String url;
    private final File file;
    private DownloadListener listener;
    private Call call;
    private volatile Status status = Status.DOWNLOADING;
    private volatile long downloadedSize = 0;
    private volatile long totalSize = 0;

    private DownloadTask(String url, File file) {
        this.url = url;
        this.file = file;
    }

    public static DownloadTask create(String url, String dir, String fileName) {
        return new DownloadTask(url, new File(dir, fileName));
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public void start() {
        // The call is stored before it is enqueued so cancel() can reach it; each start() makes a
        // new call.
        call = client.newCall(new Request.Builder().url(url).build());
        call.enqueue(this);
    }

    public void cancel() {
        // Set before the call is cancelled, so the failure the cancelled call then reports is
        // ignored by finish() and queued posts no longer match.
        status = Status.ERROR;
        if (call != null) {
            call.cancel();
        }
    }

    public Status getStatus() {
        return status;
    }

    public String getUrl() {
        return url;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public long getTotalSize() {
        return totalSize;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        finish(Status.ERROR);
    }

    @Override
    public void onResponse(Call call, Response response) {
        // The temp file sits beside the target: "a.mp4" becomes "a.mp4.tmp".
        File tmp = new File(file.getPath() + ".tmp");
        // try-with-resources closes the body on every path, including the HTTP error thrown just
        // below.
        try (ResponseBody body = response.body()) {
            if (!response.isSuccessful()) {
                // A non-2xx reply takes the same cleanup path as any I/O failure.
                throw new IOException("HTTP " + response.code());
            }
            // contentLength() is -1 when the server sends no length, and then no progress updates
            // are posted.
            totalSize = body.contentLength();
            InputStream in = body.byteStream();
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[8192];
                long percent = 0;
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    downloadedSize += n;
                    // one update per percent
                    if (totalSize > 0 && downloadedSize * 100 / totalSize > percent) {
                        // percent holds the last whole percentage reported: 45000 of 100000 bytes
                        // gives 45, and later reads that stay at 45% post nothing.
                        percent = downloadedSize * 100 / totalSize;
                        post(Status.DOWNLOADING);
                    }
                }
            } finally {
                // Closed before the rename so all bytes are written out; the input stream closes
                // with the body.
                StorageUtils.closeQuietly(out);
            }
            // renameTo reports failure by returning false, so it is turned into an IOException to
            // reach the cleanup below.
            if (!tmp.renameTo(file)) {
                throw new IOException("can't rename " + tmp);
            }
            finish(Status.COMPLETED);
        } catch (IOException e) {
            // Only the partial temp file is removed; the target name was never written.
            tmp.delete();
            finish(Status.ERROR);
        }
    }

    private void finish(Status result) {
        // Only the first result counts, and a task already set to ERROR by cancel() posts nothing.
        if (status == Status.DOWNLOADING) {
            status = result;
            post(result);
        }
    }

    /**
     * The update reaches the listener only if the task is still in that state by then.
     */
    private void post(final Status update) {
        MainThreadHelper.post(() -> {
            // The status is read again when the runnable runs, so progress still queued when the
            // task finishes is dropped as well.
            if (status == update && listener != null) {
                listener.onDownloadUpdate(this);
            }
        });
    }
}
