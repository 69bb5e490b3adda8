/*
 * Supplies a shared OkHttp client that looks up host names through an HTTP DNS service before the
 * system resolver. getClient builds that client once, with timeouts, a 60 MiB response cache, gzip
 * unpacking and the HTTP_DNS resolver. HTTP_DNS sends its queries through a second client from
 * getHTTPDnsClient, which caches answers for ten minutes. It falls back to the system resolver
 * when the answer is unusable or the request throws an IOException. Both clients live in the
 * singleton and are created lazily under its lock.
 */
package com.leo.network;

import android.annotation.SuppressLint;

import com.leo.privacyshare.App;
import com.leo.privacyshare.utils.LogUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okhttp3.Cache;
import okhttp3.Dns;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class DNSUtil {
    private static final String TAG="DNSUtil";
    /**
     * Holder class: the JVM initialises it, and so creates the single instance, only when
     * getInstance first reads it.
     */
    private static final class INIT{
        private static final DNSUtil instance=new DNSUtil();
    }
    public static synchronized DNSUtil getInstance() {
        return INIT.instance;
    }
    private DNSUtil() {
    }

    private OkHttpClient mClient;
    /**
     * Resolves a name with a GET to path d, passing the name as query parameter dn; the server
     * host and port can be replaced through the leo.httpdns.host and leo.httpdns.port system
     * properties.
     */
    private Dns HTTP_DNS = new Dns() {
        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            if (hostname == null)
                throw new UnknownHostException("hostname == null");
            HttpUrl server = new HttpUrl.Builder()
                    .scheme("http")
                    .host(System.getProperty("leo.httpdns.host", "119.29.29.29"))
                    .port(Integer.getInteger("leo.httpdns.port", 80))
                    .addPathSegment("d")
                    .addQueryParameter("dn", hostname)
                    .build();
            Request request = new Request.Builder().url(server).method("GET", null).build();
            // The query uses its own client, which sets no custom Dns, so resolving the DNS server
            // itself never re-enters this resolver.
            OkHttpClient client = getHTTPDnsClient();
            List<InetAddress> result = null;
            try {
                String s = client.newCall(request).execute().body().string();
                LogUtils.e(TAG, " s = "+s);
                // Falls back to the system resolver unless the answer is a single IPv4 address
                if (s.matches("\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b")) {
                    result = Arrays.asList(InetAddress.getAllByName(s));
                } else {
                    result = Dns.SYSTEM.lookup(hostname);
                }
            } catch (IOException e) {
                // A failed request also falls back; an UnknownHostException from the system
                // resolver then reaches the caller.
                result = Dns.SYSTEM.lookup(hostname);
            }
            return result;
        }
    };

    /**
     * The client is built on the first call only, so timeouts passed on later calls have no
     * effect; its cache holds up to 62,914,560 bytes in the okhttp folder of the external cache
     * directory.
     */
    public final synchronized OkHttpClient getClient(int connectTimeout, long readTimeout) {
        if (mClient == null) {
            File cacheDir = App.getInstance().getExternalCacheDir();
            mClient = new OkHttpClient.Builder()
                    .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                    .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                    .addNetworkInterceptor(new GzipInterceptor())
                    .cache(new Cache(new File(cacheDir, "okhttp"), 60 * 1024 * 1024))
                    .dns(HTTP_DNS)
                    .build();
        }
        return mClient;
    }

    private OkHttpClient mHttpDnsclient;
    public final synchronized OkHttpClient getHTTPDnsClient() {
        if (mHttpDnsclient == null) {
            File cacheDir = App.getInstance().getExternalCacheDir();
            mHttpDnsclient = new OkHttpClient.Builder()
                    .addNetworkInterceptor(new GzipInterceptor())
                    .addNetworkInterceptor(new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            // Rewriting Cache-Control in a network interceptor makes the cache
                            // store each answer as fresh for 600 seconds, so a repeated lookup of
                            // a name within ten minutes is served from the 5 MiB httpdns cache.
                            Response originalResponse = chain.proceed(chain.request());
                            return originalResponse.newBuilder()
                                    .header("Cache-Control", "max-age=" + 600)
                                    .build();
                        }
                    })
                    .cache(new Cache(new File(cacheDir, "httpdns"), 5 * 1024 * 1024))
                    .build();
        }
        return mHttpDnsclient;
    }

    /**
     * Unpacks gzip bodies in memory and passes on a plain text body; as a network interceptor it
     * sees the raw bytes of each server reply.
     */
    static class GzipInterceptor implements Interceptor{

        @SuppressLint("DefaultLocale")
        @Override
        public Response intercept(Chain chain) throws IOException {
            Response response = chain.proceed(chain.request());
            Headers headers = response.headers();
            if (headers.get("Content-Encoding") != null && headers.get("Content-Encoding").equals("gzip")) {
                MediaType mediaType = response.body().contentType();
                GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(response.body().bytes()));
                InputStreamReader isr = new InputStreamReader(gzip);
                BufferedReader br = new BufferedReader(isr);
                String s = "";
                String line = "";
                // Lines are joined without their line breaks, so a body of "a", newline, "b"
                // becomes "ab".
                while ((line = br.readLine()) != null) {
                    s += line;
                }
                LogUtils.log(TAG, "content = " + s);
                isr.close();
                br.close();
                gzip.close();
                return response.newBuilder().body(ResponseBody.create(mediaType, s)).build();
            }
            return response;
        }


    };
}
