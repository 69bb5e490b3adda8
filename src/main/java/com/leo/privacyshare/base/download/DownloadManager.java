package com.leo.privacyshare.base.download;

import a.a.e.f;

import c.d_2;
import c.j;

import com.leo.privacyshare.App;
import com.leo.privacyshare.base.feed.DownloadCallback;
import com.leo.privacyshare.utils.LogUtils;
import com.leo.privacyshare.utils.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import zlc.season.rxdownload2.entity.b_2;

/**
 * Process-wide singleton. The holder class defers construction until the first getInstance call,
 * and JVM class initialization makes that creation happen once.
 */
public final class DownloadManager {

    private zlc.season.rxdownload2.a_2 rxDownloader;
    /**
     * Holds callbacks with a download in progress. Entries are removed only in the status 9996
     * branch.
     */
    private List<DownloadCallback> callbacks = new ArrayList<DownloadCallback>();

    private static final class InstanceHolder {

        private static final DownloadManager instance = new DownloadManager();
    }

    private DownloadManager() {
        rxDownloader = zlc.season.rxdownload2.a_2.a(App.getInstance());
        rxDownloader.a(1);
    }

    public static DownloadManager getInstance() {
        return InstanceHolder.instance;
    }

    public final void download(String url, final String path, final String folder,
                               final DownloadCallback callback) {
        // Only the callback object is checked. Two different callbacks for the same URL each start
        // a request.
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
            LogUtils.d("DownloadManager", "url = " + url);
            zlc.season.rxdownload2.entity.a_2.a_3 txMissionFactory = new zlc.season.rxdownload2.entity.a_2.a_3(url);
            // The mission writes path + ".tmp". Later the code joins folder and path directly, so
            // folder must end with a separator.
            zlc.season.rxdownload2.entity.a_2 mission = txMissionFactory.a(path + ".tmp")
                    .b(folder).a();
            rxDownloader.b(mission).subscribe(new f<Object>() {

                @Override
                public final void a(Object o) throws Exception {
                }
            }, new f() {

                @Override
                public final void a(Object throwable) throws Exception {
                    callback.onFailed();
                }
            });
            rxDownloader.a(url).subscribe(new f() {

                @Override
                public final void a(Object o) throws Exception {
                    b_2 status = (b_2) o;
                    // onFailed is sent only when the value is under 100. At 100 the callback is
                    // just dropped from the list.
                    if (status.a() == 9996) {
                        // failed
                        if (status.b().c() < 100) {
                            callback.onFailed();
                        }
                        callbacks.remove(callback);
                    } else {
                        int precent = (int) status.b().c();
                        LogUtils.d("Privacy Share", "precent = " + precent);
                        callback.onProgress(precent);
                        if (status.a() == 9995) {
                            // success
                            d_2.a(new d_2.a_2() {

                                @Override
                                public final void call(Object o) {
                                    j subscriber = (j) o;
                                    File file = new File(folder + path + ".tmp");
                                    boolean flag;
                                    if (file.exists()) {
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
                            }).b(c.g.a_2.c()).a(c.a.b.a_2.a()).b(new j() {

                                @Override
                                public final void onNext(Object o) {
                                    Boolean flag = (Boolean) o;
                                    LogUtils.e("DownloadManager", "flag = " + flag);
                                    // On false, no callback is made at all, neither success nor
                                    // failure.
                                    if (flag) {
                                        callback.onSuccess();
                                    }
                                }

                                @Override
                                public final void onCompleted() {
                                    unsubscribe();
                                }

                                @Override
                                public final void onError(Throwable e) {
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * The callback stays registered, so download with the same callback stays a no-op until the
     * 9996 status removes it.
     */
    public final void cancel(String url) {
        rxDownloader.b(url).subscribe();
    }

    /**
     * Returns true only if the whole copy ran without an exception. dst is overwritten, and a
     * failure can leave a partial dst behind.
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
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            flag = true;
            LogUtils.d("DownloadManager", "file copy success");
        } catch (Exception ne) {
        } finally {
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
