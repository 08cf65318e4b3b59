// Stand-in for the vendor's servers the bug-report upload talks to besides the file store, added to the file
// store's HTTPS server on 127.0.0.1:443 (example.fds.FdsServer, where the device stand-in maps their hosts):
// - the CCC upload-URL query (ccc[-intl].vendor.example .../klobugreport/loganalysis/fdsUploadUrl): checks the request token
//   (MD5 of the CCC key and "r") and answers {"data": URL} where the file store takes a plain PUT of the
//   asked bucket, object path and file name;
// - the feedback server (feedback.vendor.example .../feedbackdata, .../editfeedbackdata): finds the session
//   security of the cookie's service token on the device account ("token,security"; 401 without one),
//   decrypts the "data" parameter with it, keeps the entry or its follow-up and answers the feedbackId,
//   encrypted alike.
package com.xiaomi.systemdoctor.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.xiaomi.accountsdk.utils.AESCoder;

import example.fds.FdsServer;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class UploadServers {
    private static final String CCC_KEY = "YOUR_FDS_TOKEN_KEY";
    private static final String FEEDBACK_SID = "miuifeedbackapi";

    /** Upload-URL queries answered, in order. */
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());
    /** Feedback entries by id, and the follow-ups in order. */
    public final Map<Long, JSONObject> feedback = new ConcurrentHashMap<>();
    public final List<JSONObject> followUps = Collections.synchronizedList(new ArrayList<JSONObject>());

    private final AccountManager mAccounts;

    public UploadServers(FdsServer fds, Context context) {
        mAccounts = AccountManager.get(context);
        // only the query path the app calls: the splice API beside it stays the file store's
        fds.server.createContext("/api/v1/base/upload/klobugreport/loganalysis/fdsUploadUrl", guard(this::query));
        fds.server.createContext("/feedback/api/v2/", guard(this::feedback));
    }

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private static HttpHandler guard(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                send(ex, 500, e.toString());
            } finally {
                ex.close();
            }
        };
    }

    private void query(HttpExchange ex) throws Exception {
        String host = ex.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
        Map<String, String> q = params(ex.getRequestURI().getRawQuery());
        if (!host.matches("ccc(-intl)?\\.vendor\\.example") || !ex.getRequestURI().getPath().endsWith("/fdsUploadUrl")) {
            send(ex, 404, "");
        } else if (!md5(CCC_KEY + q.get("r")).equals(q.get("t"))) {
            send(ex, 403, "bad token");
        } else {
            queries.add(ex.getRequestURI().toString());
            long expires = System.currentTimeMillis() / 1000 + 3600;
            send(ex, 200, new JSONObject(Map.of("data", "https://fds.vendor.example/" + q.get("bucketName") + "/"
                    + q.get("objectPath") + "/" + q.get("fileName") + "?expires=" + expires)).toString());
        }
    }

    private void feedback(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String security = security(ex.getRequestHeaders().getFirst("Cookie"));
        byte[] body = ex.getRequestBody().readAllBytes();
        if (!ex.getRequestHeaders().getFirst("Host").startsWith("feedback.vendor.example")
                || !ex.getRequestMethod().equals("POST")) {
            send(ex, 404, "");
            return;
        }
        if (security == null) {
            send(ex, 401, "");
            return;
        }
        AESCoder coder = new AESCoder(security);
        JSONObject data = new JSONObject(coder.decrypt(params(new String(body, StandardCharsets.UTF_8)).get("data")));
        long id;
        if (path.endsWith("/feedbackdata")) {
            id = 1000 + feedback.size() + 1;
            feedback.put(id, data);
        } else if (path.endsWith("/editfeedbackdata") && feedback.containsKey(data.optLong("feedbackId"))) {
            id = data.getLong("feedbackId");
            followUps.add(data);
        } else {
            send(ex, 404, "");
            return;
        }
        send(ex, 200, coder.encrypt(new JSONObject().put("feedbackId", id).toString()));
    }

    /** The security of the device account's feedback token that the cookie names, or null. */
    private String security(String cookie) {
        Map<String, String> cookies = new HashMap<>();
        for (String pair : String.valueOf(cookie).split(";\\s*")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        for (Account account : mAccounts.getAccountsByType("com.xiaomi")) {
            String token = mAccounts.peekAuthToken(account, FEEDBACK_SID);
            int comma = token == null ? -1 : token.indexOf(',');
            if (comma > 0 && token.substring(0, comma).equals(cookies.get("serviceToken"))) {
                return token.substring(comma + 1);
            }
        }
        return null;
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> map = new HashMap<>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange ex, int code, String body) {
        try {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (Exception e) {
            // the client went away
        }
    }
}
