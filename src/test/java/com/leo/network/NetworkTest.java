/*
 * Checks the network layer against a local HttpServer and the shared AccountManager: signed
 * request headers, a session-invalid reply clearing the account, the gzip interceptor and the HTTP
 * DNS lookup with its fallback. serve starts a server per test, and tearDown stops it and clears
 * the session, so no state carries between tests.
 */
package com.leo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.leo.privacyshare.account.protocol.AccountBean;
import com.leo.privacyshare.account.protocol.AccountManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private HttpServer server;

    /**
     * Binding port 0 lets the system choose a free port, which is returned for the test's URL;
     * every request under path gets status 200, the given body and, when encoding is not null,
     * that Content-Encoding header.
     */
    private int serve(String path, byte[] body, String encoding) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            if (encoding != null) {
                exchange.getResponseHeaders().add("Content-Encoding", encoding);
            }
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
        AccountManager.getInstance().clearSession();
    }

    @Test
    public void headersAreSignedWithTheSession() throws Exception {
        AccountManager.getInstance().setAccount(new Gson().fromJson("{\"uid\":\"u7\",\"session\":\"s3cret\"}", AccountBean.class));
        Map<String, String> headers = XBaseHeader.Instance.getHeadersMap();
        String seq = headers.get("X-Leo-seq");
        // The expected sign is the MD5 of the seq header, an underscore and the session, as 32
        // lowercase hex digits; %032x keeps the leading zeros that BigInteger drops.
        byte[] md5 = MessageDigest.getInstance("MD5").digest((seq + "_s3cret").getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), headers.get("X-Leo-sign"));
        assertEquals("u7", headers.get("X-Leo-userid"));
        assertNotNull("version header set at start", headers.get("X-Leo-version"));

        // Once the session is cleared, a newly fetched header map must lack the user id header.
        AccountManager.getInstance().clearSession();
        assertFalse(XBaseHeader.Instance.getHeadersMap().containsKey("X-Leo-userid"));
    }

    @Test
    public void sessionInvalidReplyClearsTheSession() {
        AccountManager.getInstance().setAccount(new Gson().fromJson("{\"uid\":\"u7\",\"session\":\"s\"}", AccountBean.class));
        final boolean[] told = {false};
        XbaseSubscriber<OkJson<String>> subscriber = new XbaseSubscriber<OkJson<String>>() {
            @Override
            public void onAccountSessionInvalid() {
                told[0] = true;
            }
        };
        // A reply with no reason set must leave the account alone; only the session-invalid reason
        // both calls onAccountSessionInvalid and clears the user id.
        OkJson<String> other = new OkJson<>();
        subscriber.onNext(other);
        assertEquals("a refusal with no reason keeps the session", "u7", AccountManager.getInstance().getUserId());

        OkJson<String> invalid = new OkJson<>();
        invalid.reason = HttpCofig.ACCOUNT_SESSION_INVALID;
        subscriber.onNext(invalid);
        assertTrue(told[0]);
        assertNull(AccountManager.getInstance().getUserId());
    }

    @Test
    public void gzipInterceptorUnwrapsTheBody() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            gzip.write("{\"ok\":true}".getBytes(StandardCharsets.UTF_8));
        }
        int port = serve("/z", zipped.toByteArray(), "gzip");
        // Only the interceptor is added, and the request names gzip itself, so OkHttp's own
        // transparent gzip stays off and the plain body the test reads is the interceptor's work.
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new XbaseRequestClient.GzipInterceptor()).build();
        Request request = new Request.Builder().url("http://127.0.0.1:" + port + "/z").header("Accept-Encoding", "gzip").build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("{\"ok\":true}", response.body().string());
        }
    }

    @Test
    public void httpDnsAnswerIsUsedElseTheSystemResolver() throws Exception {
        // This server plays the HTTP DNS service: its whole body is the one address it gives for
        // any host.
        int port = serve("/d", "127.0.0.9".getBytes(StandardCharsets.UTF_8), null);
        // setProperty returns the old values, kept so the finally block can put them back.
        String host = System.setProperty("leo.httpdns.host", "127.0.0.1");
        String oldPort = System.setProperty("leo.httpdns.port", String.valueOf(port));
        try {
            OkHttpClient client = DNSUtil.getInstance().getClient(1000, 1000);
            List<InetAddress> answer = client.dns().lookup("bases.example.invalid");
            assertEquals("127.0.0.9", answer.get(0).getHostAddress());

            // With the server stopped the HTTP DNS query fails, and the lookup must fall back to
            // the system resolver, which gives a loopback address for localhost rather than the
            // address the server sent.
            server.stop(0);
            server = null;
            List<InetAddress> fallback = client.dns().lookup("localhost");
            assertTrue(fallback.get(0).isLoopbackAddress());
            assertFalse(fallback.get(0).getHostAddress().equals("127.0.0.9"));
        } finally {
            restore("leo.httpdns.host", host);
            restore("leo.httpdns.port", oldPort);
        }
    }

    /**
     * A null old value means the property was unset before, so it is cleared, since setProperty
     * refuses a null value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }
}
