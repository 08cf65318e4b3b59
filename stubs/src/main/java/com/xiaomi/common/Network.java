// Stand-in for the vendor common network library class com.xiaomi.common.Network: plain HTTP GET/POST
// over HttpURLConnection and network-type checks, written from its callers. It always connects
// directly; getCMWapUrl only rewrites a URL for callers that ask for the carrier-proxy form.
package com.xiaomi.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class Network {
    private static final String CMWAP_PROXY = "10.0.0.172";
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 15000;

    /** Posts nvps form-encoded; returns the body on HTTP 200, otherwise null. */
    public static String doHttpPost(Context context, String url, List<NameValuePair> nvps,
            Map<String, String> headers, String userAgent, String cookie) throws IOException {
        HttpURLConnection conn = open(new URL(url), true, userAgent, cookie, headers);
        try {
            byte[] body = nvps == null ? new byte[0]
                    : URLEncodedUtils.format(nvps, "UTF-8").getBytes(StandardCharsets.UTF_8);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(body);
            }
            return readBody(conn, "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static String downloadXml(Context context, URL url) throws IOException {
        return downloadXml(context, url, true, null, "UTF-8", null);
    }

    /** GET; returns the body decoded with encoding on HTTP 200, otherwise null. */
    public static String downloadXml(Context context, URL url, boolean followRedirects, String userAgent,
            String encoding, String cookie) throws IOException {
        HttpURLConnection conn = open(url, followRedirects, userAgent, cookie, null);
        try {
            return readBody(conn, encoding);
        } finally {
            conn.disconnect();
        }
    }

    public static String downloadXml(Context context, URL url, String userAgent, String cookie,
            Map<String, String> headers) throws IOException {
        HttpURLConnection conn = open(url, true, userAgent, cookie, headers);
        try {
            return readBody(conn, "UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /** True when the active network is a mobile one on the "cmwap" APN. */
    public static boolean isCmwap(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && "cmwap".equalsIgnoreCase(info.getExtraInfo());
    }

    /** The same request addressed to the carrier proxy; the caller sends the real host as X-Online-Host. */
    public static String getCMWapUrl(URL url) {
        String file = url.getFile();
        return url.getProtocol() + "://" + CMWAP_PROXY + (file.isEmpty() ? "/" : file);
    }

    public static boolean isWifi(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Stops touching the wrapped stream once it has reported the end. */
    public static class DoneHandlerInputStream extends FilterInputStream {
        private boolean mDone;

        public DoneHandlerInputStream(InputStream in) {
            super(in);
        }

        @Override
        public int read() throws IOException {
            if (mDone) {
                return -1;
            }
            int b = super.read();
            mDone = b == -1;
            return b;
        }

        @Override
        public int read(byte[] buf, int off, int len) throws IOException {
            if (mDone) {
                return -1;
            }
            int n = super.read(buf, off, len);
            mDone = n == -1;
            return n;
        }
    }

    private static HttpURLConnection open(URL url, boolean followRedirects, String userAgent, String cookie,
            Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        conn.setInstanceFollowRedirects(followRedirects);
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        if (cookie != null) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return conn;
    }

    private static String readBody(HttpURLConnection conn, String encoding) throws IOException {
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (InputStream in = new DoneHandlerInputStream(conn.getInputStream())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toString(encoding == null ? "UTF-8" : encoding);
        }
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
