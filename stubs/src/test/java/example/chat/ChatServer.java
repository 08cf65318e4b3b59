// Stand-in for the messaging service's servers that com.xiaomi.channel.common.network calls: the API hosts
// of the host list (*.chat.example), files-api.example (digest look-up) and the upload and download file
// hosts (*.files.example), plus the sign-in record that goes with them. One HTTP server on 127.0.0.1:80,
// where the device stand-in maps those names, tells hosts apart by the Host header. It checks every signed
// request the way channel Utils signs it ("s" salted with the fixed salt, or with the sid of the session
// "token"), answers the host list, takes upload blocks by offset, checks the assembled file against the
// last block's crc32, answers digest look-ups and serves the finished files (ranges too).
package example.chat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import org.json.JSONObject;

public class ChatServer implements Closeable {
    private static final String SALT = "00000000-0000-0000-0000-000000000000";

    /** Hosts that answer 503, as if down. */
    public final Set<String> down = ConcurrentHashMap.newKeySet();
    /** Host of every request, in order. */
    public final List<String> hits = Collections.synchronizedList(new ArrayList<String>());
    /** Host lists the bucket API answers, by network type ("wifi", "wap"). */
    public final JSONObject buckets = new JSONObject();
    /** Upload blocks at this offset are refused (503) while it is set; -1 for none. */
    public volatile long refuseOffset = -1;
    /** Uploaded files by id, finished or still taking blocks. */
    public final Map<String, Upload> files = new ConcurrentHashMap<>();

    private final AccountManager mAccounts;
    private final AtomicInteger mIds = new AtomicInteger();
    private final HttpServer mServer;

    public static class Upload {
        public byte[] data = new byte[0];
        public boolean done;
        String host;
    }

    public ChatServer(Context context) throws IOException {
        mAccounts = AccountManager.get(context);
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        mServer.createContext("/", ex -> {
            try {
                handle(ex);
            } catch (Exception e) {
                send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                ex.close();
            }
        });
        mServer.start();
    }

    /** The sign-in record, kept on the device account: its pass token gives the session sid and token. */
    public static void account(Context context, String uuid, String passToken, String sid, String token) {
        AccountManager am = AccountManager.get(context);
        Account account = new Account(uuid, "com.xiaomi");
        if (!am.addAccountExplicitly(account, passToken, null)) {
            am.setPassword(account, passToken);
        }
        am.setUserData(account, "sid", sid);
        am.setUserData(account, "token", token);
    }

    /** The sid of the session a token belongs to, or null for no current session. */
    private String sid(String token) {
        for (Account account : mAccounts.getAccountsByType("com.xiaomi")) {
            if (token.equals(mAccounts.getUserData(account, "token"))) {
                return mAccounts.getUserData(account, "sid");
            }
        }
        return null;
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        byte[] body = ex.getRequestBody().readAllBytes();
        hits.add(host);
        String path = ex.getRequestURI().getPath();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        List<String[]> params = parse(ex.getRequestURI().getRawQuery());
        if (type.startsWith("application/x-www-form-urlencoded")) {
            params.addAll(parse(new String(body, StandardCharsets.UTF_8)));
        }
        Map<String, String> p = new HashMap<>();
        for (String[] one : params) {
            p.put(one[0], one[1]);
        }
        long offset = Long.parseLong(p.getOrDefault("offset", "0"));
        if (down.contains(host) || (type.startsWith("multipart/") && offset == refuseOffset)) {
            send(ex, 503, new byte[0]);
        } else if (path.startsWith("/file/")) {
            download(ex, files.get(path.substring(6)));
        } else if (!signed(params)) {
            answer(ex, "Err", "401");
        } else if (path.matches("/v3/user/[^/]+/bucket(/tid)?")) {
            String net = p.get("type");
            answer(ex, "ok", new JSONObject().put(net, buckets.optJSONObject(net)).put("isp", "local")
                    .put("province", "local").put("city", "local").put("country", "local")
                    .put("ip", ex.getRemoteAddress().getAddress().getHostAddress())
                    .put("tid", Integer.parseInt(p.getOrDefault("tid", "0"))));
        } else if (path.matches("/v3/user/[^/]+/mms/(avatar)?digest")) {
            for (Map.Entry<String, Upload> f : files.entrySet()) {
                if (f.getValue().done && hex("SHA-1", f.getValue().data).equals(p.get("d"))) {
                    answer(ex, "ok", path.endsWith("avatardigest") ? link(f.getKey()) : result(f.getKey()));
                    return;
                }
            }
            answer(ex, "Err", "404");
        } else if (type.startsWith("multipart/")) {
            block(ex, host, p, offset, part(body, type.substring(type.indexOf("boundary=") + 9)));
        } else {
            send(ex, 404, new byte[0]);
        }
    }

    private void block(HttpExchange ex, String host, Map<String, String> p, long offset, byte[] part)
            throws Exception {
        String id = p.get("tmpid");
        Upload up = id == null ? new Upload() : files.get(id);
        if (id == null) {
            id = "f" + mIds.incrementAndGet();
            up.host = host;
            files.put(id, up);
        } else if (up == null || up.done || !up.host.equals(p.get("_hostingserver")) || offset > up.data.length) {
            answer(ex, "Err", "404");
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(up.data, 0, (int) offset);
        out.write(part);
        up.data = out.toByteArray();
        if (!"2".equals(p.get("st"))) {
            answer(ex, "ok", new JSONObject().put("tmpid", id).put("down.url", link(id)).put("_hostingserver", up.host));
            return;
        }
        CRC32 crc = new CRC32();
        crc.update(up.data);
        up.done = String.valueOf((int) crc.getValue()).equals(p.get("crc32"));
        if (up.done) {
            answer(ex, "ok", result(id));
        } else {
            answer(ex, "Err", "crc32");
        }
    }

    private void download(HttpExchange ex, Upload up) throws IOException {
        if (up == null || !up.done) {
            send(ex, 404, new byte[0]);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        byte[] rest = new byte[up.data.length - from];
        System.arraycopy(up.data, from, rest, 0, rest.length);
        send(ex, range == null ? 200 : 206, rest);
    }

    /** A signature is md5(base64("n=v&..." sorted by name, "&", salt)), over all but s and token. */
    private boolean signed(List<String[]> params) throws Exception {
        String s = null;
        String salt = SALT;
        List<String[]> rest = new ArrayList<>();
        for (String[] one : params) {
            if (one[0].equals("s")) {
                s = one[1];
            } else if (one[0].equals("token")) {
                salt = sid(one[1]);
            } else {
                rest.add(one);
            }
        }
        rest.sort(Comparator.comparing((String[] one) -> one[0]));
        StringBuilder key = new StringBuilder();
        for (String[] one : rest) {
            key.append(key.length() > 0 ? "&" : "").append(one[0]).append('=').append(one[1]);
        }
        key.append('&').append(salt);
        byte[] b64 = Base64.getEncoder().encode(key.toString().getBytes(StandardCharsets.UTF_8));
        return s != null && salt != null && s.equals(hex("MD5", b64));
    }

    private JSONObject result(String id) throws Exception {
        return new JSONObject().put("resid", id).put("link", link(id));
    }

    private static String link(String id) {
        return "http://dl.files.example/file/" + id;
    }

    private static byte[] part(byte[] body, String boundary) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int from = text.indexOf("\r\n\r\n") + 4;
        int to = text.lastIndexOf("\r\n--" + boundary + "--");
        byte[] part = new byte[to - from];
        System.arraycopy(body, from, part, 0, part.length);
        return part;
    }

    private static List<String[]> parse(String query) {
        List<String[]> out = new ArrayList<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                out.add(new String[] {URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8)});
            }
        }
        return out;
    }

    private static String hex(String algorithm, byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(data));
    }

    private static void answer(HttpExchange ex, String s, Object r) throws Exception {
        send(ex, 200, new JSONObject().put("S", s).put("R", r).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
