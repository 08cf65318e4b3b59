/*
 * Robolectric tests for the API host list and the signed HTTP helpers, run against a local
 * ChatServer. setUp seeds a two-host "wap" bucket and delivers a connectivity change. AsyncTask
 * work runs inline and the main looper is idled, so HostManager has its host list before any test
 * starts. The tests check the stored host counts and preferences, the routing of calls and traffic
 * reporting, fallback that demotes a failed host, and renewal of the session after a 401.
 */
package com.xiaomi.channel.common.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.xiaomi.systemdoctor.util.MiliaoAccountManager;

import example.chat.ChatServer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class NetworkHelpersTest {
    private static final String BUCKET = "http://resolver.chat.example/v3/user/0/bucket";
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ChatServer server;

    @Before
    public void setUp() throws Exception {
        server = new ChatServer(ctx);
        ChatServer.account(ctx, "1001", "pass-1001", "sid-1001", "tok-1001");
        MiliaoAccountManager.getInstance().refreshSidToken(ctx);
        // org.json reads unquoted keys and single-quoted strings, so this compact literal parses.
        server.buckets.put("wap", new JSONObject("{api:['api.chat.example','cdn.api.chat.example']}"));
        // the host-list refresh a connectivity change starts on a mobile network
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        new HostManager.NetworkChangeReceiver().onReceive(ctx, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        Utils.setCallback(null);
        server.close();
    }

    @Test
    public void refreshStoresHostsAndTimeAndSignedCallsReachThem() throws Exception {
        Map<String, Integer> api = HostManager.getHostsFromType(ctx, HostManager.HOST_TYPE.API);
        assertEquals(Map.of("api.chat.example", 0, "cdn.api.chat.example", Integer.MAX_VALUE - 1), api);
        // Having just refreshed, HostManager reports that no new refresh of the mobile host list
        // is needed.
        assertFalse(HostManager.shouldRefreshGprsIps(ctx));
        assertEquals("local_local_local_local_127.0.0.1_0", PreferenceManager.getDefaultSharedPreferences(ctx)
                .getString(HostManager.PREF_KEY_ISP_GPRS, null));
        // Each host's count is written to a preferences file named for the host type and network
        // type.
        HostManager.persistHosts(ctx);
        assertEquals(0, ctx.getSharedPreferences("api_hosts_wap", 0).getInt("api.chat.example", -1));

        // Hits are cleared so the assertion below sees only the three calls that follow.
        server.hits.clear();
        List<Object> traffic = new ArrayList<Object>();
        // A dynamic proxy implements the callback without a stub class. It returns false or 0 for
        // primitive results, because returning null from a proxy for a primitive return type
        // throws NullPointerException.
        Utils.setCallback((NetworkUtilsCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {NetworkUtilsCallback.class}, (proxy, method, a) -> {
                    if (method.getName().equals("recordNewTraffic")) {
                        // Keeps argument 1 of each recordNewTraffic call, which the assertions
                        // read as a Long.
                        traffic.add(a[1]);
                    }
                    return method.getReturnType() == boolean.class ? (Object) false
                            : method.getReturnType() == int.class ? (Object) 0 : null;
                }));
        String post = Utils.doHttpPost(ctx, BUCKET, args());
        String postV3 = Utils.doHttpPostV3(ctx, BUCKET, args());
        String getV3 = Utils.doHttpGetV3(Uri.parse(BUCKET), args(), ctx);
        assertEquals("api.chat.example", new JSONObject(post).getJSONObject("R").getJSONObject("wap")
                .getJSONArray("api").get(0));
        assertEquals("ok", new JSONObject(postV3).getString("S"));
        assertEquals("ok", new JSONObject(getV3).getString("S"));
        // All three calls went to the first host, the one with the lowest count.
        assertEquals(List.of("api.chat.example", "api.chat.example", "api.chat.example"), server.hits);
        assertEquals(3, traffic.size());
        assertTrue((Long) traffic.get(0) > post.length());
    }

    @Test
    public void fallsBackToNextHostAndDemotesTheFailedOne() throws Exception {
        // The map is live: it is read after the requests below and shows their changes.
        Map<String, Integer> api = HostManager.getHostsFromType(ctx, HostManager.HOST_TYPE.API);
        server.down.add("api.chat.example");
        // With the first host down, the request succeeds through the second host and the failed
        // host's count rises from 0 to 1.
        assertTrue(Utils.doHttpGetV3(Uri.parse(BUCKET), args(), ctx).startsWith("{\"S\":\"ok\""));
        assertEquals(1, (int) api.get("api.chat.example"));
        server.down.add("cdn.api.chat.example");
        // With every host down, the helper returns null.
        assertNull(Utils.doHttpGetV3(Uri.parse(BUCKET), args(), ctx));
        // the last host of a fetched list is the fallback and is never counted as failing
        assertEquals(Map.of("api.chat.example", 2, "cdn.api.chat.example", Integer.MAX_VALUE - 1), api);
    }

    @Test
    public void refusedSignatureRenewsTheSession() throws Exception {
        // Re-registering the account with a new sid and token makes the server refuse the client's
        // current signature.
        ChatServer.account(ctx, "1001", "pass-1001", "sid-2", "tok-2");
        // The refused call returns the server's error body, but it has already fetched the new
        // token, so the next call succeeds.
        assertEquals("{\"S\":\"Err\",\"R\":\"401\"}", Utils.doHttpGetV3(Uri.parse(BUCKET), args(), ctx));
        assertEquals("tok-2", MiliaoAccountManager.getInstance().getToken());
        assertTrue(Utils.doHttpGetV3(Uri.parse(BUCKET), args(), ctx).startsWith("{\"S\":\"ok\""));
    }

    private static List<NameValuePair> args() {
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("uuid", "0"));
        args.add(new BasicNameValuePair("type", "wap"));
        return args;
    }
}
