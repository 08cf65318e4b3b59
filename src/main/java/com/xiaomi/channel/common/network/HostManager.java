/*
 * Keeps, for each host category and for wifi and mobile (wap) networks, a live map from host name
 * to a score where a lower score is preferred, and picks and demotes hosts from those maps. getIPs
 * fetches a fresh list in the background, and parseHostJson writes it into sHosts by index: wifi
 * lists start at 0 and wap lists at HOST_TYPES.length. getPreferedHost then picks the lowest
 * untried score, and processFailedHost raises a host's score after a failure. initializeHosts and
 * persistHosts copy every map from and to its own SharedPreferences file through HOST_TYPE_ALL,
 * and NetworkChangeReceiver starts refetches when the connection changes.
 */
package com.xiaomi.channel.common.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.xiaomi.channel.common.utils.CommonUtils;
import com.xiaomi.channel.common.utils.PreferenceUtils;
import com.xiaomi.common.Network;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HostManager {

    /**
     * Preference key holding the time in milliseconds of the last successful wap list fetch. Only
     * the wap branch of getIPs writes it. shouldRefreshGprsIps and NetworkChangeReceiver read it
     * to limit wap fetches to one per day.
     */
    public static final String KEY_LAST_GET_IPS = "last_get_ips";

    public static final String HOST_APP_JSON = "app";
    public static final String HOST_API_JSON = "api";
    public static final String HOST_DOWNLOAD_JSON = "download";
    public static final String HOST_UPLOAD_JSON = "upload";
    public static final String HOST_MIPUSH_JSON = "mipush";
    public static final String HOST_MARKET_JSON = "market.xiaomi.com";
    public static final String HOST_SMALL_FILE_JSON = "smallfiles";
    public static final String HOST_BIG_FILE_JSON = "bigfiles";
    public static final String PREF_KEY_ISP_WIFI = "pref_isp_wifi";
    public static final String PREF_KEY_ISP_GPRS = "pref_isp_gprs";
    /**
     * Both the JSON keys of a fetched list and the walking order of parseHostJson. Entry k fills
     * sHosts[k] for wifi and sHosts[k + 8] for wap, so this order must match the order of the maps
     * in sHosts.
     */
    public static final String[] HOST_TYPES = new String[] {
            HOST_APP_JSON, HOST_API_JSON, HOST_DOWNLOAD_JSON,
            HOST_UPLOAD_JSON, HOST_MIPUSH_JSON, HOST_MARKET_JSON,
            HOST_SMALL_FILE_JSON, HOST_BIG_FILE_JSON
    };

    /**
     * Each map goes from host to score. Seeded ranks start at 0, a fetched list ranks its hosts by
     * position, and failures add one. ConcurrentHashMap lets getPreferedHost read while another
     * thread updates scores.
     */
    private static Map<String, Integer> sAppHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sApiHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sFileDownloadHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sFileUploadHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sAppHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sApiHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sFileDownloadHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sFileUploadHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sMiPushHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sMiPushHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sMarketHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sMarketHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sBigFileHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sBigFileHostsWap = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sSmallFileHostsWifi = new ConcurrentHashMap<String, Integer>();
    private static Map<String, Integer> sSmallFileHostsWap = new ConcurrentHashMap<String, Integer>();

    static {
        // Default ranks that apply until stored or fetched lists replace them. The market, small
        // file and big file maps start empty, so getPreferedHost returns "" for them until they
        // are filled.
        sAppHostsWifi.put("cdn.app.chat.example", 0);
        sAppHostsWifi.put("app.chat.example", 1);
        sAppHostsWifi.put("203.0.113.10", 2);
        sApiHostsWifi.put("cdn.api.chat.example", 0);
        sApiHostsWifi.put("api.chat.example", 1);
        sFileDownloadHostsWifi.put("cdn.dl.files.example", 0);
        sFileDownloadHostsWifi.put("dl.files.example", 1);
        sFileUploadHostsWifi.put("cdn.upload.files.example", 0);
        sFileUploadHostsWifi.put("upload.files.example", 1);

        sAppHostsWap.put("cdn.app.chat.example", 0);
        sAppHostsWap.put("app.chat.example", 1);
        sAppHostsWap.put("203.0.113.10", 2);
        sApiHostsWap.put("cdn.api.chat.example", 0);
        sApiHostsWap.put("api.chat.example", 1);
        sFileDownloadHostsWap.put("cdn.dl.files.example", 0);
        sFileDownloadHostsWap.put("dl.files.example", 1);
        sFileUploadHostsWap.put("cdn.upload.files.example", 0);
        sFileUploadHostsWap.put("upload.files.example", 1);

        sMiPushHostsWifi.put("203.0.113.20", 0);
        sMiPushHostsWap.put("203.0.113.20", 0);
    }

    /**
     * These values pick both the "wifi"/"wap" request parameter and the sHosts offset, 0 or
     * HOST_TYPES.length, in getIPs.
     */
    public static final int NETWORK_TYPE_WIFI = 0;
    public static final int NETWORK_TYPE_GPRS = 1;

    // Ordered like HOST_TYPES, wifi maps first, then wap maps.
    public static Map[] sHosts = new Map[] {sAppHostsWifi, sApiHostsWifi, sFileDownloadHostsWifi, sFileUploadHostsWifi, sMiPushHostsWifi, sMarketHostsWifi, sSmallFileHostsWifi, sBigFileHostsWifi,
                                            sAppHostsWap, sApiHostsWap, sFileDownloadHostsWap, sFileUploadHostsWap, sMiPushHostsWap, sMarketHostsWap, sSmallFileHostsWap, sBigFileHostsWap};

    /**
     * The last host handed out per category. getHostInfoString shows them, and only setLastAppHost
     * and getPreferedHost write them.
     */
    private static String sLastAppHost;
    private static String sLastApiHost;
    private static String sLastDownloadHost;
    private static String sLastUploadHost;

    /**
     * Returns the shared live map, not a copy, so processFailedHost on the result changes the
     * scores that every caller sees.
     */
    public static Map<String, Integer> getHostsFromType(Context context, HOST_TYPE type) {
        return type.getHosts(context);
    }

    /**
     * A tid of -1 selects the GET_BUCKET URL and lets the response also update the stored ISP
     * string.
     */
    public static void getIPs(Context context, int type) {
        getIPs(context, type, -1);
    }

    public static void getIPs(final Context context, final int type, final int tid) {
        // Drops the request when the asked network is not the current one: a wifi list is only
        // fetched while wifi is up, and a wap list only while it is down.
        if ((type == NETWORK_TYPE_GPRS && CommonUtils.isWIFIConnected(context))
                || (type == NETWORK_TYPE_WIFI && !CommonUtils.isWIFIConnected(context))) {

            return;
        }
        // The HTTP call runs in doInBackground, and parsing and map updates run in onPostExecute
        // on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String uuid = "0";
                String url;
                // Any tid above 0 uses BUCKET_TEMPLATE and is also sent as the "tid" parameter.
                // Both 0 and -1 fall back to GET_BUCKET.
                if (tid > 0) {
                    url = String.format(XMConstants.BUCKET_TEMPLATE, uuid);
                } else {
                    url = String.format(XMConstants.GET_BUCKET, uuid);
                }
                List<NameValuePair> args = new ArrayList<NameValuePair>();
                args.add(new BasicNameValuePair("uuid", uuid));
                if (type == NETWORK_TYPE_WIFI) {
                    args.add(new BasicNameValuePair("type", "wifi"));
                } else {
                    args.add(new BasicNameValuePair("type", "wap"));
                }
                if (tid > 0) {
                    args.add(new BasicNameValuePair("tid", String.valueOf(tid)));
                }
                String ret = null;
                try {
                    // An IOException leaves ret null, and onPostExecute then changes nothing.
                    ret = Utils.doGet(Uri.parse(url), args, context);
                } catch (IOException e) {

                }
                return ret;
            }

            @Override
            protected void onPostExecute(String result) {
                if (!TextUtils.isEmpty(result)) {
                    try {
                        JSONObject obj = new JSONObject(result);
                        // Proceeds only when "S" equals "ok" in any letter case and "R" holds an
                        // object. Otherwise the current maps stay as they are.
                        if (JSONConstants.VAL_OK.equalsIgnoreCase(obj.optString(JSONConstants.RESPONSE_KEY_SUCCESS)) && obj.optJSONObject(JSONConstants.KEY_R) != null) {
                            obj = obj.getJSONObject(JSONConstants.KEY_R);
                            if (type == NETWORK_TYPE_WIFI) {
                                // getJSONObject throws when the key is absent. The catch below
                                // then skips all further work, including the ISP update.
                                JSONObject networkObj = obj.getJSONObject("wifi");
                                parseHostJson(networkObj, 0);
                            } else {
                                JSONObject networkObj = obj.getJSONObject("wap");
                                parseHostJson(networkObj, HOST_TYPES.length);
                                // Written only after the wap lists parse without error, so a
                                // failed parse leaves the daily wap refresh still due.
                                PreferenceUtils.setSettingLong(context, KEY_LAST_GET_IPS, System.currentTimeMillis());
                            }
                            if (tid <= 0) {
                                parseISP(obj, type, context);
                            }
                        }
                    } catch (JSONException e) {
                        // ignore it
                    }
                }
            }
        }.execute();
    }

    /**
     * All six fields are required: a missing one throws, and nothing is stored. For example, isp
     * "a", province "b", city "c", country "d", ip "e" and tid 7 give "a_b_c_d_e_7", saved under
     * pref_isp_gprs or pref_isp_wifi.
     */
    private static void parseISP(JSONObject obj, int type, Context context) throws JSONException {
        String isp = obj.getString("isp");
        String prov = obj.getString("province");
        String city = obj.getString("city");
        String country = obj.getString("country");
        String ip = obj.getString("ip");
        int tid = obj.getInt("tid");
        String ispStr = String.format("%s_%s_%s_%s_%s_%d", isp, prov, city, country, ip, tid);
        PreferenceUtils.setSettingString(context, type == NETWORK_TYPE_GPRS ? PREF_KEY_ISP_GPRS : PREF_KEY_ISP_WIFI, ispStr);
    }

    /**
     * Precondition: mapsIndex is 0 or HOST_TYPES.length, or else sHosts is indexed past its 16
     * entries. Each non-empty array fully replaces its map. ["a","b","c"] yields a:0, b:1,
     * c:2147483646, and ["x"] alone yields x:2147483646. A duplicate name keeps its later rank.
     */
    public static void parseHostJson(JSONObject networkObj, int mapsIndex) throws JSONException {
        if (networkObj != null) {
            for (String hostType : HOST_TYPES) {
                JSONArray hosts = networkObj.optJSONArray(hostType);
                if (hosts != null && hosts.length() > 0) {
                    Map newHosts = new HashMap(hosts.length());
                    for (int i = 0; i < hosts.length() - 1; i++) {
                        String host = hosts.getString(i);
                        newHosts.put(host, i);
                    }
                    // the last host is the fallback and is never counted as failing
                    String host = hosts.getString(hosts.length() - 1);
                    // processFailedHost never raises a score of MAX_VALUE - 1, and getPreferedHost
                    // still picks it because it is below its starting MAX_VALUE. The last host
                    // therefore stays a reachable last choice.
                    newHosts.put(host, Integer.MAX_VALUE - 1);
                    if (newHosts.size() > 0) {
                        sHosts[mapsIndex].clear();
                        sHosts[mapsIndex].putAll(newHosts);
                    }
                }
                // Advances even for missing or empty arrays, so each later host type still lands
                // in its own map.
                mapsIndex++;
            }
        }
    }

    /**
     * Overwrites a map only when its preference file has entries, so on first run the seeded
     * defaults stay.
     */
    public static void initializeHosts(Context context) {
        for (HOST_TYPE_ALL host : HOST_TYPE_ALL.values()) {
            host.initHostsHashMap(context);
        }


    }

    /**
     * Each file is cleared before it is rewritten, so hosts dropped from a map also drop out of
     * storage.
     */
    public static void persistHosts(Context context) {
        for (HOST_TYPE_ALL hosts : HOST_TYPE_ALL.values()) {
            hosts.persistHosts(context);
        }
    }

    /**
     * Empties only the stored files. The in-memory maps keep their current scores.
     */
    public static void clearHosts(Context context) {
        for (HOST_TYPE_ALL hosts : HOST_TYPE_ALL.values()) {
            hosts.clearHosts(context);
        }

    }

    public static boolean shouldRefreshGprsIps(Context context) {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. When nothing is stored the
        // default of 0 makes this true.
        return System.currentTimeMillis() - PreferenceUtils.getSettingLong(context, KEY_LAST_GET_IPS, 0) > 24 * 60 * 60 * 1000;
    }

    /**
     * Only getHostInfoString reads this value.
     */
    public static void setLastAppHost(String appHost) {
        sLastAppHost = appHost;
    }

    /**
     * Choose the prefered host from hosts with least continus failures.
     */
    public static String getPreferedHost(Map<String, Integer> hosts, List<String> triedHosts) {
        // Returns "" when the map is empty or every host is in triedHosts. The strict comparison
        // keeps the first of equal scores, and for a hash map that first entry depends on
        // iteration order. Example: {a:0, b:1, c:2147483646} with tried [a] gives b, and with
        // tried [a, b] it gives c.
        String prefedHost = "";
        int mostSuccess = Integer.MAX_VALUE;
        for (Map.Entry<String, Integer> host : hosts.entrySet()) {
            if (triedHosts != null && triedHosts.contains(host.getKey())) {
                continue;
            }
            if (mostSuccess > host.getValue()) {
                prefedHost = host.getKey();
                mostSuccess = host.getValue();
            }
        }
        // Identity comparison records the pick only for the API, download and upload maps,
        // whichever network they belong to.
        if (hosts == sApiHostsWap || hosts == sApiHostsWifi) {
            sLastApiHost = prefedHost;
        } else if (hosts == sFileDownloadHostsWap || hosts == sFileDownloadHostsWifi) {
            sLastDownloadHost = prefedHost;
        } else if (hosts == sFileUploadHostsWap || hosts == sFileUploadHostsWifi) {
            sLastUploadHost = prefedHost;
        }

        return prefedHost;
    }

    /**
     * Adds one per listed name that is in the map, so a name listed twice adds two. Example: a:0
     * fails once and becomes a:1, which ties with b:1. Hosts at MAX_VALUE - 1 stay there, which
     * also keeps the value from overflowing.
     */
    public static void processFailedHost(Map<String, Integer> hosts, List<String> failedHosts) {
        if (hosts == null || hosts.size() == 0 || failedHosts == null || failedHosts.size() == 0) {
            return;
        }
        for (String failedHost : failedHosts) {
            if (hosts.containsKey(failedHost)) {
                if (hosts.get(failedHost) < Integer.MAX_VALUE - 1) {
                    hosts.put(failedHost, hosts.get(failedHost) + 1);
                }
            }
        }
    }

    /**
     * Debug text for the app, API, download and upload categories only. The "gprs" rows show the
     * wap maps.
     */
    public static String getHostInfoString() {
        StringBuilder sb = new StringBuilder();
        sb.append("当前域名：\n")
                .append("XMPP:").append(sLastAppHost)
                .append(" API:").append(sLastApiHost)
                .append(" FileDL:").append(sLastDownloadHost)
                .append(" FileUL:").append(sLastUploadHost)
                .append("\nBucket List:\n")
                .append("XMPP:\n wifi:\n").append(hostsToString(sAppHostsWifi))
                .append(" gprs:\n").append(hostsToString(sAppHostsWap))
                .append("API:\n wifi:\n").append(hostsToString(sApiHostsWifi))
                .append(" gprs:\n").append(hostsToString(sApiHostsWap))
                .append("File Download:\n wifi:\n").append(hostsToString(sFileDownloadHostsWifi))
                .append(" gprs:\n").append(hostsToString(sFileDownloadHostsWap))
                .append("File Upload:\n wifi:\n").append(hostsToString(sFileUploadHostsWifi))
                .append(" gprs:\n").append(hostsToString(sFileUploadHostsWap));
        return sb.toString();
    }

    /**
     * One "  host:score" line per entry, and "" for an empty map.
     */
    private static String hostsToString(Map<String, Integer> hosts) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> host : hosts.entrySet()) {
            sb.append("  ").append(host.getKey()).append(":").append(host.getValue()).append("\n");
        }
        return sb.toString();
    }

    /**
     * Pairs each map with the name of its own SharedPreferences file, in the same order as sHosts.
     * The files hold host names as keys and scores as int values.
     */
    enum HOST_TYPE_ALL {
        HOST_APP(sAppHostsWifi, "xmpp_hosts"),
        HOST_API(sApiHostsWifi, "api_hosts"),
        HOST_DOWNLOAD(sFileDownloadHostsWifi, "file_dl_hosts"),
        HOST_UPLOAD(sFileUploadHostsWifi, "file_hosts"),
        HOST_MIPUSH(sMiPushHostsWifi, "mipush_hosts"),
        HOST_MARKET(sMarketHostsWifi, "market_hosts"),
        HOST_SMALL_FILE(sSmallFileHostsWifi, "small_file_hosts"),
        HOST_BIG_FILE(sBigFileHostsWifi, "big_file_hosts"),
        HOST_APP_WAP(sAppHostsWap, "xmpp_hosts_wap"),
        HOST_API_WAP(sApiHostsWap, "api_hosts_wap"),
        HOST_DOWNLOAD_WAP(sFileDownloadHostsWap, "file_dl_hosts_wap"),
        HOST_UPLOAD_WAP(sFileUploadHostsWap, "file_hosts_wap"),
        HOST_MIPUSH_WAP(sMiPushHostsWap, "mipush_hosts_wap"),
        HOST_MARKET_WAP(sMarketHostsWap, "market_hosts_wap"),
        HOST_SMALL_FILE_WAP(sSmallFileHostsWap, "small_file_hosts_wap"),
        HOST_BIG_FILE_WAP(sBigFileHostsWap, "big_file_hosts_wap");

        Map<String, Integer> hosts;
        String prefName;
        
        HOST_TYPE_ALL(Map<String, Integer> hosts, String prefName) {
            this.hosts = hosts;
            this.prefName = prefName;
        }
        
        Map<String, Integer> getHosts() {
            return hosts;
        }
        
        void persistHosts(Context context) {
            SharedPreferences prefHosts = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefHosts.edit();
            ed.clear();
            for (Map.Entry<String, Integer> oneHost : hosts.entrySet()) {
                ed.putInt(oneHost.getKey(), oneHost.getValue());
            }
            // commit writes synchronously on the calling thread.
            ed.commit();
        }
        
        void clearHosts(Context context) {
            SharedPreferences prefHosts = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            SharedPreferences.Editor ed = prefHosts.edit();
            ed.clear();
            ed.commit();
        }
        
        void initHostsHashMap(Context context) {
            SharedPreferences prefHosts = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
            if (prefHosts != null) {
                Map<String, ?> map = prefHosts.getAll();
                if (map != null && map.size() > 0) {
                    hosts.clear();
                    for (Map.Entry<String, ?> oneHost : map.entrySet()) {
                        // The cast needs int values, as persistHosts writes them. Any other stored
                        // type throws ClassCastException.
                        hosts.put(oneHost.getKey(), (Integer)oneHost.getValue());
                    }
                }
            }
        }
    }
    
    /**
     * Public view that pairs the wifi and wap storage entries of one category. Its constant order
     * is independent of HOST_TYPES because only the fields are used.
     */
    public static enum HOST_TYPE {
        XMPP(HOST_TYPE_ALL.HOST_APP, HOST_TYPE_ALL.HOST_APP_WAP),
        API(HOST_TYPE_ALL.HOST_API, HOST_TYPE_ALL.HOST_API_WAP),
        UPLOAD_FILE(HOST_TYPE_ALL.HOST_UPLOAD, HOST_TYPE_ALL.HOST_UPLOAD_WAP),
        DOWNLOAD_FILE(HOST_TYPE_ALL.HOST_DOWNLOAD, HOST_TYPE_ALL.HOST_DOWNLOAD_WAP),
        MIPUSH(HOST_TYPE_ALL.HOST_MIPUSH, HOST_TYPE_ALL.HOST_MIPUSH_WAP),
        MARKET(HOST_TYPE_ALL.HOST_MARKET, HOST_TYPE_ALL.HOST_MARKET_WAP),
        SMALL_FILES(HOST_TYPE_ALL.HOST_SMALL_FILE, HOST_TYPE_ALL.HOST_SMALL_FILE_WAP),
        BIG_FILES(HOST_TYPE_ALL.HOST_BIG_FILE, HOST_TYPE_ALL.HOST_BIG_FILE_WAP);
        
        HOST_TYPE_ALL wifi;
        HOST_TYPE_ALL wap;
        
        HOST_TYPE(HOST_TYPE_ALL wifi, HOST_TYPE_ALL wap) {
            this.wifi = wifi;
            this.wap = wap;
        }
        
        private Map<String, Integer> getHosts(Context context) {
            // The network is checked on every call, so after a switch the same type returns the
            // other map.
            return Network.isWifi(context) ? wifi.getHosts() : wap.getHosts();
        }
    }
    
    /**
     * Starts list refetches from connectivity broadcasts. The last wifi SSID is static, so it is
     * kept across receiver instances.
     */
    public static class NetworkChangeReceiver extends BroadcastReceiver {

        private static String mPrevWifiSSID;
        private static int prevNetworkType;

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager conManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo latestActiveNetwork = conManager.getActiveNetworkInfo();
            // Does nothing when there is no active network or it is still connecting.
            if (latestActiveNetwork != null && latestActiveNetwork.isConnected()) {
                // Fetches wifi hosts on the first wifi seen or when the SSID differs from the last
                // one fetched for. The SSID is saved right after the request starts, whether or
                // not the fetch succeeds.
                if (ConnectivityManager.TYPE_WIFI == latestActiveNetwork.getType()
                        && (TextUtils.isEmpty(mPrevWifiSSID) || !mPrevWifiSSID
                                .equals(CommonUtils.getCurrentWifiSSID(context)))) {
                    HostManager.getIPs(context, NETWORK_TYPE_WIFI);
                    mPrevWifiSSID = CommonUtils.getCurrentWifiSSID(context);
                } else if (ConnectivityManager.TYPE_WIFI != latestActiveNetwork.getType()) {
                    // The same one-day rule as shouldRefreshGprsIps, applied to every non-wifi
                    // connection.
                    if (System.currentTimeMillis()
                            - PreferenceUtils.getSettingLong(context, KEY_LAST_GET_IPS, 0) > 24 * 60 * 60 * 1000) {
                        HostManager.getIPs(context, NETWORK_TYPE_GPRS);
                    }
                }

                prevNetworkType = latestActiveNetwork.getType();
            }
        }
    }

}
