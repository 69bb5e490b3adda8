/*
 * Holds the Retrofit service proxies for the backend, built by the enum's single instance. The
 * constructor sets up one OkHttp builder with gzip unpacking and creates the API and ad services
 * against HOST_IP_API and the test service against TEST_IP_API. The account service is built only
 * on the first getxBaseAccountApiService call, against the account host, with a TLS socket factory
 * when that host uses https. Logging reaches the account service only if setLogging(true) runs
 * before that first call.
 */
package com.leo.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.leo.network.request.AdApiService;
import com.leo.network.request.TestApiService;
import com.leo.network.request.XBaseAccountApiService;
import com.leo.network.request.XBaseApiService;
import com.leo.privacyshare.utils.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public enum XbaseRequestClient {
    Instance;

    private static final String TAG = XbaseRequestClient.class.getSimpleName();
    private boolean isDebug = false;
    private boolean isLogging = false;
    private XBaseAccountApiService xBaseAccountApiService;
    private XBaseApiService xBaseApiService = null;
    private AdApiService mAdApiService = null;

    public final XBaseApiService getXBaseApiService() {
        return xBaseApiService;
    }

    public final AdApiService getAdApiService() {
        return mAdApiService;
    }

    public final TestApiService getTestApiService() {
        return mTestApiService;
    }

    private TestApiService mTestApiService = null;

    XbaseRequestClient() {

        // The same builder backs both Retrofit instances, so the main and test services get the
        // same interceptors.
        final OkHttpClient.Builder client = new OkHttpClient.Builder();
        if (isLogging) {
            client.addInterceptor(new LoggingInterceptor());
        }
        // Application interceptors run in the order added, so a logging interceptor added before
        // this one sees the body after it has been decompressed.
        client.addInterceptor(new GzipInterceptor());
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(HttpCofig.HOST_IP_API)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client.build())
                .build();
        xBaseApiService = retrofit.create(XBaseApiService.class);
        // The API and ad services share one Retrofit instance and so one base URL, client and
        // converters.
        mAdApiService = retrofit.create(AdApiService.class);
        mTestApiService = (new Retrofit.Builder()
                .baseUrl(HttpCofig.TEST_IP_API)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .client(client.build())
                .build()).create(TestApiService.class);
    }

    /**
     * Synchronized, so concurrent first calls still build the account service only once.
     */
    public final synchronized XBaseAccountApiService getxBaseAccountApiService(Context context) {
        if (xBaseAccountApiService == null) {
            OkHttpClient.Builder client = new OkHttpClient.Builder();
            if (isLogging) {
                client.addInterceptor(new LoggingInterceptor());
            }
            try {
                // If the TLS setup throws, the stack trace is printed and the builder stays as it
                // was, so the service uses OkHttp's default TLS settings.
                client = setCertificate(client, HttpCofig.HOST_IP_ACCOUNT, context);
            } catch (Exception e) {
                e.printStackTrace();
            }
            xBaseAccountApiService = (new Retrofit.Builder()
                    .baseUrl(HttpCofig.HOST_IP_ACCOUNT)
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .client(client.build())
                    .build()).create(XBaseAccountApiService.class);
        }
        return xBaseAccountApiService;
    }

    /**
     * Only base URLs starting with https get a socket factory; any other URL returns the builder
     * untouched.
     */
    private OkHttpClient.Builder setCertificate(OkHttpClient.Builder client, String baseUrl, Context context) throws Exception {
        if (baseUrl.startsWith("https")) {
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // Uses the platform's default trust store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore is what selects that default store; the cast below assumes
            // the first manager returned is an X509TrustManager.
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            client = client.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
        }
        return client;
    }

    public class TrustAllManager implements X509TrustManager {

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws
                CertificateException {

        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws
                CertificateException {

        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }

    public final void setDebug(boolean isDebug) {
        this.isDebug = isDebug;
    }

    /**
     * Takes effect only for clients built afterwards; the account service reads it when it is
     * first created.
     */
    public final void setLogging(boolean isLogging) {
        this.isLogging = isLogging;
    }

    /**
     * Logs each request's URL and headers, then the response's elapsed time and headers, then the
     * body in chunks.
     */
    static class LoggingInterceptor implements Interceptor {

        @SuppressLint("DefaultLocale")
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();

            long t1 = System.nanoTime();
            Log.d(TAG, String.format(
                    "Sending request %s on %s%n%s", request.url(), chain.connection(), request
                            .headers()));

            Response response = chain.proceed(request);

            // Dividing (t2 - t1) by 1e6 turns nanoseconds into milliseconds: 12,345,678 ns is
            // logged as 12.3ms.
            long t2 = System.nanoTime();
            Log.d(TAG, String.format(
                    "Received response for %s in %.1fms%n%s", response.request().url(), (t2 - t1) / 1e6d,
                    response.headers()));

            MediaType mediaType = response.body().contentType();
            // string() consumes the body, which OkHttp allows to be read only once, so a new body
            // is built from content before returning.
            String content = response.body().string();

            // Logcat truncates long lines, so the body is logged in chunks
            int maxLogSize = 4000;
            // With 9000 characters the loop logs [0,4000), [4000,8000) and the remaining 1000; an
            // empty body logs nothing.
            for (int i = 0; i < content.length(); i += maxLogSize) {
                String chunk = "";
                if (content.length() <= i + maxLogSize) {
                    chunk = content.substring(i);
                } else {
                    chunk = content.substring(i, i + maxLogSize);
                }
                Log.d(TAG, "response body:" + chunk.trim());
            }
            // The rebuilt body keeps the original media type, whose charset ResponseBody.create
            // uses to encode the text.
            return response.newBuilder().body(ResponseBody.create(mediaType, content)).build();
        }
    }

    /**
     * Unpacks the body in memory only when Content-Encoding is exactly gzip; other replies pass
     * through unchanged.
     */
    static class GzipInterceptor implements Interceptor {

        @SuppressLint("DefaultLocale")
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            Headers headers = response.headers();
            if (headers.get("Content-Encoding") != null && headers.get("Content-Encoding").equals("gzip")) {
                MediaType mediaType = response.body().contentType();
                GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(response.body().bytes()));
                // The reader decodes the unpacked bytes with the platform's default charset.
                InputStreamReader isr = new InputStreamReader(gzip);
                BufferedReader br = new BufferedReader(isr);
                String s = "";
                char[] buffer = new char[4096];
                int count;
                // read as it came, line breaks included
                while ((count = br.read(buffer)) != -1) {
                    s += new String(buffer, 0, count);
                }
                LogUtils.log(TAG, "content = " + s);
                isr.close();
                br.close();
                gzip.close();
                return response.newBuilder().body(ResponseBody.create(mediaType, s)).build();
            }
            return response;
        }


    }

}
