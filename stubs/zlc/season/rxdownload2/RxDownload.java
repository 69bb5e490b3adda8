// Stand-in for RxDownload2's RxDownload (zlc.season.rxdownload2): a small download queue over OkHttp.
package zlc.season.rxdownload2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.Subject;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import zlc.season.rxdownload2.entity.DownloadBean;
import zlc.season.rxdownload2.entity.DownloadEvent;
import zlc.season.rxdownload2.entity.DownloadFlag;
import zlc.season.rxdownload2.entity.DownloadStatus;

/** Each URL's events go to its receivers on the main thread; the latest one is replayed to a new receiver. */
public class RxDownload {
    private static RxDownload instance;

    private final OkHttpClient client = new OkHttpClient();
    private final Scheduler mainThread = Schedulers.from(new Handler(Looper.getMainLooper())::post);
    private final ConcurrentHashMap<String, Subject<DownloadEvent>> events = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, Call> calls = new ConcurrentHashMap<>();

    /**
     * The context is ignored here; the library keeps it to start its download service.
     */
    public static synchronized RxDownload getInstance(Context context) {
        if (instance == null) {
            instance = new RxDownload();
        }
        return instance;
    }

    /** At most this many downloads run at once; the others wait in the queue. */
    public RxDownload maxDownloadNumber(int max) {
        client.dispatcher().setMaxRequests(max);
        return this;
    }

    /** Queues the download; fails if the same URL is already downloading. */
    public Observable<?> serviceDownload(final DownloadBean bean) {
        return Observable.fromCallable(() -> {
            String url = bean.getUrl();
            // No Range header is sent and the file is opened without append, so a download queued
            // again after a pause starts over from byte zero, while the library resumes where it
            // stopped.
            Call call = client.newCall(new Request.Builder().url(url).build());
            if (calls.putIfAbsent(url, call) != null) {
                throw new IllegalStateException("Already downloading " + url);
            }
            post(url, DownloadFlag.WAITING, new DownloadStatus(0, 0));
            call.enqueue(new DownloadCallback(bean));
            return url;
        });
    }

    public Observable<DownloadEvent> receiveDownloadStatus(String url) {
        return subject(url).observeOn(mainThread);
    }

    /** Stops the URL's download, if any; the file keeps what was written so far. */
    public Observable<?> pauseServiceDownload(final String url) {
        return Observable.fromCallable(() -> {
            Call call = calls.get(url);
            if (call != null) {
                call.cancel();
            }
            return url;
        });
    }

    /**
     * Status lives only in memory here, starting as NORMAL with zero bytes, while the library also
     * reads saved records from its database.
     */
    private Subject<DownloadEvent> subject(String url) {
        return events.computeIfAbsent(url, key -> BehaviorSubject.createDefault(
                new DownloadEvent(DownloadFlag.NORMAL, new DownloadStatus(0, 0))).toSerialized());
    }

    private void post(String url, int flag, DownloadStatus status) {
        subject(url).onNext(new DownloadEvent(flag, status));
    }

    private final class DownloadCallback implements Callback {
        private final DownloadBean bean;
        private long done;
        private long total;

        DownloadCallback(DownloadBean bean) {
            this.bean = bean;
        }

        @Override
        public void onResponse(Call call, Response response) {
            try (ResponseBody body = response.body()) {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code());
                }
                total = body.contentLength();
                File file = new File(bean.getSavePath(), bean.getSaveName());
                file.getParentFile().mkdirs();
                try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long percent = -1;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        DownloadStatus status = new DownloadStatus(done, total);
                        if (status.getPercentNumber() != percent) {
                            percent = status.getPercentNumber();
                            post(bean.getUrl(), DownloadFlag.STARTED, status);
                        }
                    }
                }
                calls.remove(bean.getUrl());
                post(bean.getUrl(), DownloadFlag.COMPLETED, new DownloadStatus(done, done));
            } catch (IOException e) {
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call call, IOException e) {
            calls.remove(bean.getUrl());
            post(bean.getUrl(), call.isCanceled() ? DownloadFlag.PAUSED : DownloadFlag.FAILED,
                    new DownloadStatus(done, total));
        }
    }
}
