package com.xiaomi.systemdoctor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the debug-policy image server (dp.vendor.example, mapped to 127.0.0.1 by the device stand-in,
 * HTTPS with the device key). GET /api/v1/secureboots/debugpolicy/CPUID/PLATFORM/fileurl?r=SECONDS&t=MD5(key + r)
 * answers {"err":false,"data":{"url":...}} for the image zip a run published for that CPU id and platform,
 * {"err":true} when there is none, 403 on a bad token. GET /files/CPUID/PLATFORM/NAME serves the zip.
 */
public class DebugPolicyServer implements AutoCloseable {
    private static final String TOKEN_KEY = "YOUR_SUBSYS_TOKEN_KEY";
    private static final Pattern QUERY =
            Pattern.compile("/api/v1/secureboots/debugpolicy/([^/]*)/([^/]+)/fileurl");
    private final HttpsServer mServer;
    private final Map<String, String> mNames = new ConcurrentHashMap<>();
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();
    public final AtomicInteger queries = new AtomicInteger();

    public DebugPolicyServer() throws Exception {
        char[] password = "device".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("device.keystore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        mServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        mServer.createContext("/api/v1/secureboots/debugpolicy/", this::query);
        mServer.createContext("/files/", exchange -> {
            byte[] zip = mFiles.get(exchange.getRequestURI().getPath().substring("/files/".length()));
            reply(exchange, zip == null ? 404 : 200, zip == null ? new byte[0] : zip);
        });
        mServer.start();
    }

    /** Publishes the image zip NAME (ending in .zip) for the devices with this CPU id and platform. */
    public void publish(String cpuId, String platform, String name, byte[] zip) {
        mNames.put(cpuId + "/" + platform, name);
        mFiles.put(cpuId + "/" + platform + "/" + name, zip);
    }

    private void query(HttpExchange exchange) throws IOException {
        queries.incrementAndGet();
        Matcher m = QUERY.matcher(exchange.getRequestURI().getPath());
        String params = exchange.getRequestURI().getQuery();
        Matcher token = Pattern.compile("r=(\\d+)&t=([0-9a-f]{32})").matcher(params == null ? "" : params);
        if (!m.matches() || !token.matches() || !token.group(2).equals(md5(TOKEN_KEY + token.group(1)))) {
            reply(exchange, 403, new byte[0]);
            return;
        }
        String key = m.group(1) + "/" + m.group(2);
        String name = mNames.get(key);
        String body = name == null ? "{\"err\":true}"
                : "{\"err\":false,\"data\":{\"url\":\"https://dp.vendor.example/files/" + key + "/" + name + "\"}}";
        reply(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
