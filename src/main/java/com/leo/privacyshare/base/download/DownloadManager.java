/*
 * Runs file downloads through one shared RxDownload instance and reports each one to a
 * DownloadCallback. download starts a service mission saved under a temporary name, then follows
 * the url's status events. It keeps the status subscription in a map keyed by the callback, so a
 * callback follows at most one download at a time. Progress goes out as a whole percent. On
 * completion the temporary file is renamed on an IO thread, or copied if renaming fails, and the
 * outcome arrives on the main thread. Failure, cancellation and completion each end by dropping
 * the callback from the map, after which the same callback may download again.
 */
package com.leo.privacyshare.base.download;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

import com.leo.privacyshare.App;
import com.leo.privacyshare.base.feed.DownloadCallback;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import zlc.season.rxdownload2.RxDownload;
import zlc.season.rxdownload2.entity.DownloadBean;
import zlc.season.rxdownload2.entity.DownloadEvent;
import zlc.season.rxdownload2.entity.DownloadFlag;

public final class DownloadManager {

    private RxDownload rxDownloader;
    /**
     * Holds callbacks with a download in progress, each with its status subscription. An entry is
     * removed when its download fails, is cancelled or completes, or by release.
     */
    private Map<DownloadCallback, Disposable> callbacks = new HashMap<DownloadCallback, Disposable>();

    private static final class InstanceHolder {

        /**
         * Created on the first getInstance call; the JVM's class initialisation guarantees it is
         * created once, even with concurrent callers.
         */
        private static final DownloadManager instance = new DownloadManager();
    }

    private DownloadManager() {
        rxDownloader = RxDownload.getInstance(App.getInstance());
        // Caps the library's concurrent downloads at one.
        rxDownloader.maxDownloadNumber(1);
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.instance;
    }

    public final void download(String url, final String path, final String folder,
                               final DownloadCallback callback) {
        // A callback already in the map is still following a download, so a second call with it is
        // ignored, even for another url.
        if (!callbacks.containsKey(callback)) {
            LogUtils.debug("DownloadManager", "url = " + url);
            DownloadBean.Builder builder = new DownloadBean.Builder(url);
            // The file is written as path + ".tmp" inside folder and gets its final name only
            // after the download completes.
            DownloadBean mission = builder.setSaveName(path + ".tmp")
                    .setSavePath(folder).build();
            // The emitted values are ignored; progress comes from the status subscription below.
            // An error while starting the mission only calls onFailed.
            rxDownloader.serviceDownload(mission).subscribe(new Consumer<Object>() {

                @Override
                public final void accept(Object o) throws Exception {
                }
            }, new Consumer<Throwable>() {

                @Override
                public final void accept(Throwable throwable) throws Exception {
                    callback.onFailed();
                }
            });
            // The Disposable is stored under the callback so release can stop listening later;
            // disposing it does not stop the download.
            callbacks.put(callback, rxDownloader.receiveDownloadStatus(url).subscribe(new Consumer<DownloadEvent>() {

                @Override
                public final void accept(DownloadEvent status) throws Exception {
                    // A failure reported at 100 percent skips onFailed; in either case the
                    // callback is dropped.
                    if (status.getFlag() == DownloadFlag.FAILED) {
                        // failed
                        if (status.getDownloadStatus().getPercentNumber() < 100) {
                            callback.onFailed();
                        }
                        release(callback);
                    } else if (status.getFlag() == DownloadFlag.PAUSED) {
                        // cancelled: the callback may start a download again
                        release(callback);
                    } else {
                        // The percentage is truncated toward zero: 99.8 becomes 99, so
                        // onProgress(100) comes only when the library reports a full 100.
                        int percent = (int) status.getDownloadStatus().getPercentNumber();
                        LogUtils.debug("Privacy Share", "percent = " + percent);
                        callback.onProgress(percent);
                        // COMPLETED also passes through the progress branch, so onProgress runs
                        // before onSuccess or onFailed.
                        if (status.getFlag() == DownloadFlag.COMPLETED) {
                            // success
                            release(callback);
                            // Released before the move, so no further status events reach the
                            // callback. The move runs on the IO scheduler, and its single result
                            // is delivered on the main thread to the Subscriber below.
                            Observable.create(new Observable.OnSubscribe<Boolean>() {

                                @Override
                                public final void call(Subscriber<? super Boolean> subscriber) {
                                    // folder and path are joined by plain concatenation, so folder
                                    // needs a trailing separator for this to name the saved file.
                                    File file = new File(folder + path + ".tmp");
                                    boolean flag;
                                    if (file.exists()) {
                                        // renameTo can fail, for example across file systems; the
                                        // copy then stands in, and its success decides the result.
                                        flag = file.renameTo(new File(folder + path));
                                        if (flag) {
                                            subscriber.onNext(true);
                                        } else {
                                            subscriber.onNext(copyFile(file, new File(folder + path)));
                                        }
                                    } else if (new File(folder + path).exists()) {
                                        subscriber.onNext(true);
                                    } else {
                                        subscriber.onNext(false);
                                    }
                                    subscriber.onCompleted();
                                }
                            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<Boolean>() {

                                @Override
                                public final void onNext(Boolean flag) {
                                    LogUtils.error("DownloadManager", "flag = " + flag);
                                    // On false the file never reached its place: the download failed.
                                    if (flag) {
                                        callback.onSuccess();
                                    } else {
                                        callback.onFailed();
                                    }
                                }

                                @Override
                                public final void onCompleted() {
                                    // Unsubscribes once the single result has been delivered.
                                    unsubscribe();
                                }

                                @Override
                                public final void onError(Throwable e) {
                                }
                            });
                        }
                    }
                }
            }));
        }
    }

    /**
     * The callback hears no more of its download, which goes on; a later download call with it
     * starts anew.
     */
    public final void release(DownloadCallback callback) {
        // remove returns null for a callback not in the map, so releasing twice, or releasing an
        // unknown callback, does nothing.
        Disposable statusSubscription = callbacks.remove(callback);
        if (statusSubscription != null) {
            statusSubscription.dispose();
        }
    }

    /**
     * The callback is dropped once the cancelled status arrives, and may then download again.
     */
    public final void cancel(String url) {
        // Pauses the library's mission for this url; the PAUSED status then reaches the status
        // consumer, which releases the callback.
        rxDownloader.pauseServiceDownload(url).subscribe();
    }

    /**
     * Copies src over dst through an 8 KB buffer; FileOutputStream truncates an existing dst.
     * Returns true only when every byte was read and written without an exception. Any exception
     * yields false and may leave dst partly written. src stays in place.
     */
    static boolean copyFile(File src, File dst) {
        boolean flag = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[8192];
            int len;
            // read returns -1 at end of stream and never 0 for a non-empty buffer, so the loop
            // ends only at end of stream.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            flag = true;
            LogUtils.debug("DownloadManager", "file copy success");
        } catch (Exception ne) {
        } finally {
            // Each stream is closed only if its constructor succeeded.
            if (in != null) {
                StorageUtils.closeQuietly(in);
            }
            if (out != null) {
                StorageUtils.closeQuietly(out);
            }
        }
        return flag;
    }

}
