/*
 * Sends the app's HTTP API requests, multipart file uploads and file downloads, retrying each
 * across a pool of hosts from HostManager and reporting traffic and timing to the shared
 * networkCallback. Most request methods run the same loop: ask HostManager.getPreferedHost for a
 * host, swap it into the URL with replaceHost, and try the call. A null result or an error adds
 * the host to a failed list, and the loop asks again until the answer is empty, then hands that
 * list to HostManager.processFailedHost. Signed requests change the caller's parameter list in
 * place: getKeyFromParams or getKeyFromParamsV3 sort it and hash it into an s value, and
 * prepareParameters adds the session token. Upload and download wrappers hide per-attempt listener
 * events, so the caller sees one start and one final outcome while progress still passes through.
 */
package com.xiaomi.channel.common.network;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.channel.common.utils.CommonUtils;
import com.xiaomi.common.Base64Coder;
import com.xiaomi.common.Network;
import com.xiaomi.systemdoctor.util.MiliaoAccountManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
    private static final String TAG = "SystemDoctor_" + Utils.class.getName();

    /**
     * Outcome codes returned in slot 1 of the int array from the seven-argument downloadFile; the
     * host-retrying downloadFile switches on them to pick the listener callback.
     */
    public static final int DOWNLOAD_STATE_CANCEL = 1;

    public static final int DOWNLOAD_STATE_FAILED = 2;

    public static final int DOWNLOAD_STATE_SUCCESS = 3;
    /**
     * Record types passed to networkCallback for cost and access records; uploadFile uses the
     * upload value and the seven-argument downloadFile the download value.
     */
    public static final int NETWORK_ACCESS_UPLOAD_BPS = 14;
    public static final int NETWORK_ACCESS_DOWNLOAD_BPS = 15;

    public static final int NETWORK_TYPE_WIFI = 1;
    public static final int NETWORK_TYPE_GPRS = 2;

    public static final String SALT = "00000000-0000-0000-0000-000000000000";

    private static final String SALT_P1 = "00000000-";
    private static final String SALT_P2 = "0000-0000-0000-";
    private static final String SALT_P3 = "000000000000";
    /**
     * Passed to every Network.doHttpPost call and to the downloadXml calls that take extra
     * arguments; the one-argument downloadXml calls and uploadFile do not send it.
     */
    private static final String USER_AGENT = "miliao_android";

    /**
     * Download listener; onDownloaded carries the bytes held so far, including any resumed prefix,
     * and the expected total, which is -1 when the server sends no Content-Length on a fresh
     * download.
     */
    static public interface OnDownloadProgress {
        public void onCanceled();

        public void onCompleted(String path);

        public void onDownloaded(long downloaded, long total);

        public void onFailed();
    }

    /**
     * Upload listener; despite its parameter name, onUploaded receives the running count of file
     * bytes written in the current attempt, and that count restarts from zero when another host is
     * tried.
     */
    static public interface OnUploadProgress {
        public void onCompleted();

        public void onFailed();

        public void onStart();

        public void onUploaded(long downloaded);
    }

    /**
     * One static field shared by every caller; while it is null, no traffic, cost or trace is
     * recorded and the seven-argument downloadFile never cancels, because every use checks it for
     * null first.
     */
    public static NetworkUtilsCallback networkCallback;

    /**
     * Replaces the callback for every later request; passing null stops all recording.
     */
    public static void setCallback(NetworkUtilsCallback callback) {
        networkCallback = callback;
    }

    /**
     * Posts nvps once to url as given, with no host fallback, no signing and no network check. It
     * returns whatever Network.doHttpPost returns, including null, and records traffic only for a
     * non-null reply.
     */
    public static String doPlainHttpPost(Context context, String url, List<NameValuePair> nvps) throws IOException {

        try {
            String result = Network.doHttpPost(context, url, nvps, null, USER_AGENT, null);
            if (result != null) {
                // The request size is estimated from parameter characters, not from the encoded
                // body; see getPostDataLength.
                int requestTrafficSize = getPostDataLength(nvps);
                if (networkCallback != null) {
                    networkCallback.recordNewTraffic(context,
                            getHttpPostTxtTraffic(url.toString().length(), requestTrafficSize, CommonUtils.getStringUTF8Length(result)));
                }
            }
            return result;
        } catch (IOException e) {
            throw e;
        }
    }

    public static String doHttpPost(Context context, String url, List<NameValuePair> nvps) throws IOException {
        return doHttpPost(context, url, nvps, HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API));
    }

    /**
     * Returns an empty string, without touching nvps, when there is no network. Otherwise the
     * caller's list gains a time entry and is sorted by getKeyFromParams, so reusing the same list
     * for another call adds a second time entry.
     */
    public static String doHttpPost(Context context, String url, List<NameValuePair> nvps, Map<String, Integer> hosts)
            throws IOException {
        if (CommonUtils.hasNetwork(context)) {
            long time = System.currentTimeMillis();
            String key = null;
            String apiResult = null;
            String host = null;
            IOException exception = null;
            // The time entry must be in the list before getKeyFromParams runs so that it is part
            // of the signed text; the key is computed once and reused for every host.
            nvps.add(new BasicNameValuePair("time", String.valueOf(time)));
            key = getKeyFromParams(nvps);
            host = HostManager.getPreferedHost(hosts, null);
            ArrayList<String> failedHosts = new ArrayList<String>();
            // An empty host from HostManager ends the loop; if the very first answer is empty, no
            // request is made and null is returned.
            while (!TextUtils.isEmpty(host)) {
                try {
                    String httpUrl = replaceHost(url, host);
                    StringBuilder builder = new StringBuilder();
                    builder.append(httpUrl);
                    // The key travels in the query string as s, while the other parameters go in
                    // the POST body.
                    builder.append("?s=");
                    builder.append(key);
                    apiResult = Network.doHttpPost(context, builder.toString(), nvps, null, USER_AGENT, null);
                    if (apiResult != null) {
                        int requestTrafficSize = getPostDataLength(nvps);
                        if (networkCallback != null) {
                            networkCallback.recordNewTraffic(context,
                                    getHttpPostTxtTraffic(builder.toString().length(), requestTrafficSize, CommonUtils.getStringUTF8Length(apiResult)));
                        }
                    }
                    // Only a non-null reply counts as success; a null reply or an IOException
                    // marks the host as failed and the next host is tried.
                    if (apiResult != null) {
                        exception = null;
                        break;
                    }
                } catch (IOException e) {
                    exception = e;
                }
                failedHosts.add(host);
                host = HostManager.getPreferedHost(hosts, failedHosts);
            }
            // Failed hosts are reported once, after the loop, even when a later host succeeded.
            HostManager.processFailedHost(hosts, failedHosts);
            // exception is cleared only on success, so when every host fails the most recent
            // IOException is rethrown; if none threw, null is returned.
            if (exception != null) {
                throw exception;
            }
            return apiResult;
        } else {
            return "";
        }
    }

    /**
     * Signs with the cached session through prepareParameters and posts across the API host pool.
     */
    public static String doHttpPostV3(Context context, String url, List<NameValuePair> nvps) throws IOException {
        Map<String, Integer> sApiHosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API);
        return doHttpPostV3(context, url, nvps, sApiHosts);
    }

    /**
     * With useDefautUrl false the pool holds only the URL's own host, so there is no fallback; new
     * URL throws MalformedURLException for a url it cannot parse.
     */
    public static String doHttpPostV3(Context context, String url, List<NameValuePair> nvps, boolean useDefautUrl) throws IOException {
        if (useDefautUrl) {
            return doHttpPostV3(context, url, nvps);
        } else {
            Map<String, Integer> sApiHosts = new HashMap<String, Integer>();
            sApiHosts.put((new URL(url)).getHost(), 1);
            return doHttpPostV3(context, url, nvps, sApiHosts);
        }
    }

    /**
     * Returns an empty string when no session can be obtained; otherwise nvps gains time, s and
     * token and is posted by doHttpPostV1.
     */
    public static String doHttpPostV3(Context context, String url, List<NameValuePair> nvps, Map<String, Integer> hosts)
            throws IOException {
        if (!prepareParameters(context, nvps)) {
            return "";
        } else {
            return doHttpPostV1(context, url, nvps, hosts);
        }
    }

    /**
     * Uses the given sid and token instead of the account manager, so an empty value yields an
     * empty string with no refresh attempt.
     */
    public static String doHttpPostV3(Context context, String sid, String token, String url, List<NameValuePair> nvps)
            throws IOException {
        if (!prepareParameters(context, sid, token, nvps)) {
            return "";
        } else {
            Map<String, Integer> sApiHosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API);
            return doHttpPostV1(context, url, nvps, sApiHosts);
        }
    }

    /**
     * Unlike the other request methods, it throws IOException instead of returning an empty string
     * when there is no network. Parameters are posted exactly as given, so callers sign them
     * first.
     */
    public static String doHttpPostV1(Context context, String url, List<NameValuePair> nvps, Map<String, Integer> hosts)
            throws IOException {
        if (!CommonUtils.hasNetwork(context)) {
            throw new IOException("doHttpPostV1");
        }
        String apiResult = null;
        String host = null;
        IOException exception = null;
        host = HostManager.getPreferedHost(hosts, null);
        ArrayList<String> failedHosts = new ArrayList<String>();
        while (!TextUtils.isEmpty(host)) {
            try {
                String httpUrl = replaceHost(url, host);
                apiResult = Network.doHttpPost(context, httpUrl, nvps, null, USER_AGENT, null);
                // checkResult runs before the null check and may trigger a session refresh on a
                // 401 error reply; the reply is still returned unchanged and the request is not
                // repeated.
                checkResult(context, apiResult);
                if (apiResult != null) {
                    int requestTrafficSize = getPostDataLength(nvps);
                    if (networkCallback != null) {
                        networkCallback.recordNewTraffic(context,
                                getHttpPostTxtTraffic(httpUrl.length(), requestTrafficSize, CommonUtils.getStringUTF8Length(apiResult)));
                    }
                }
                // Same retry rule as doHttpPost: a null reply or an exception moves on to the next
                // host, and the most recent exception is rethrown when all hosts fail.
                if (apiResult != null) {
                    exception = null;
                    break;
                }

            } catch (IOException e) {
                exception = e;
            }
            failedHosts.add(host);
            host = HostManager.getPreferedHost(hosts, failedHosts);
        }
        HostManager.processFailedHost(hosts, failedHosts);
        if (exception != null) {
            throw exception;
        }
        return apiResult;
    }

    /**
     * Fetches the URI once, with no host substitution or signing; it returns an empty string when
     * offline and the downloadXml result otherwise.
     */
    public static String doPlainHttpGet(Uri uri, Context context) throws MalformedURLException, IOException {
        String apiResult = "";
        if (!CommonUtils.hasNetwork(context)) {
            return "";
        }
        try {
            String httpUrl = uri.toString();
            apiResult = Network.downloadXml(context, new URL(httpUrl), true, USER_AGENT, "UTF-8", null);
            if (apiResult != null) {
                if (networkCallback != null) {
                    networkCallback.recordNewTraffic(context, getHttpGetTxtTraffic(httpUrl.length(), CommonUtils.getStringUTF8Length(apiResult)));
                }
            }
        } catch (IOException e) {
            throw e;
        }
        return apiResult;
    }

    public static String doHttpGetV3(Uri uri, List<NameValuePair> nvps, Context context) throws MalformedURLException, IOException {
        Map<String, Integer> sApiHosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API);
        return doHttpGetV3(uri, nvps, context, sApiHosts);
    }

    /**
     * A non-empty nvps is signed and extended by prepareParameters, and every entry, including s
     * and token, goes into the query string. Null or empty nvps fetches the URL unsigned through
     * the one-argument downloadXml, and then neither perf tracing nor checkResult applies.
     */
    public static String doHttpGetV3(Uri uri, List<NameValuePair> nvps, Context context, Map<String, Integer> hosts)
            throws MalformedURLException, IOException {
        if (!CommonUtils.hasNetwork(context)) {
            return "";
        }
        // An empty string, not an exception, is returned when the session cannot be prepared.
        if (nvps != null && nvps.size() > 0) {
            if (!prepareParameters(context, nvps)) {
                return "";
            }
        }
        String host = HostManager.getPreferedHost(hosts, null);
        String httpUrl = "";
        String apiResult = "";
        IOException exception = null;
        ArrayList<String> failedHosts = new ArrayList<String>();
        httpUrl = uri.toString();
        boolean needTrace = false;
        int recordType = -1;
        // Trace decisions are made once from the original URI, before any host is swapped in, so
        // every attempt uses the same record type.
        if (Utils.networkCallback != null) {
            needTrace = Utils.networkCallback.isNeedTracePerf(httpUrl);
            recordType = Utils.networkCallback.getRecordType(httpUrl);
        }
        while (!TextUtils.isEmpty(host)) {
            try {
                httpUrl = replaceHost(uri.toString(), host);
                if (nvps == null || nvps.size() == 0) {
                    apiResult = Network.downloadXml(context, new URL(httpUrl));
                } else {
                    Uri.Builder builder = uri.buildUpon();
                    for (NameValuePair parameter : nvps) {
                        builder.appendQueryParameter(parameter.getName(), parameter.getValue());
                    }
                    if (needTrace && Utils.networkCallback != null) {
                        // Each traced attempt is logged as an access with false before sending; a
                        // failed attempt is logged again with true at the bottom of the loop.
                        Utils.networkCallback.recordNetworkAccess(recordType, host, false, context);
                    }
                    // The host swap comes after the query is built, because building from uri
                    // keeps its original host.
                    httpUrl = replaceHost(builder.build().toString(), host);
                    long time = System.currentTimeMillis();
                    apiResult = Network.downloadXml(context, new URL(httpUrl), true, USER_AGENT, "UTF-8", null);
                    if (needTrace && Utils.networkCallback != null) {
                        // Elapsed time covers only the downloadXml call, not building the URL.
                        long costInMilliSec = System.currentTimeMillis() - time;
                        Utils.networkCallback.recordNetworkCost(recordType, host, 1000L, costInMilliSec, context);
                    }
                    checkResult(context, apiResult);
                }
                if (apiResult != null) {
                    if (networkCallback != null) {
                        networkCallback.recordNewTraffic(context, getHttpGetTxtTraffic(httpUrl.length(), CommonUtils.getStringUTF8Length(apiResult)));
                    }
                }
                if (apiResult != null) {
                    exception = null;
                    break;
                }
            } catch (IOException e) {
                exception = e;
            }
            failedHosts.add(host);
            if (needTrace && Utils.networkCallback != null) {
                Utils.networkCallback.recordNetworkAccess(recordType, host, true, context);
            }
            host = HostManager.getPreferedHost(hosts, failedHosts);
        }
        HostManager.processFailedHost(hosts, failedHosts);
        if (exception != null) {
            throw exception;
        }
        return apiResult;
    }

    /**
     * Signs with getKeyFromParams, adds no time entry, and appends the key as s after the
     * parameters. getKeyFromParams sorts nvps in place, so the order of the caller's list changes.
     * Null or empty nvps fetches the URL unsigned.
     */
    public static String doGet(Uri uri, List<NameValuePair> nvps, Context context) throws MalformedURLException, IOException {
        if (!CommonUtils.hasNetwork(context)) {
            return "";
        }
        // md5 is computed even for an empty list but is used only when nvps has entries.
        String md5 = nvps == null ? null : getKeyFromParams(nvps);
        Map<String, Integer> sApiHosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API);
        String host = HostManager.getPreferedHost(sApiHosts, null);
        String httpUrl = "";
        String apiResult = "";
        IOException exception = null;
        ArrayList<String> failedHosts = new ArrayList<String>();
        while (!TextUtils.isEmpty(host)) {
            try {
                httpUrl = replaceHost(uri.toString(), host);
                if (nvps == null || nvps.size() == 0) {
                    apiResult = Network.downloadXml(context, new URL(httpUrl));
                } else {
                    Uri.Builder builder = uri.buildUpon();
                    for (NameValuePair parameter : nvps) {
                        builder.appendQueryParameter(parameter.getName(), parameter.getValue());
                    }
                    builder.appendQueryParameter("s", md5);
                    httpUrl = replaceHost(builder.build().toString(), host);
                    apiResult = Network.downloadXml(context, new URL(httpUrl), true, USER_AGENT, "UTF-8", null);
                }
                if (apiResult != null) {
                    if (networkCallback != null) {
                        networkCallback.recordNewTraffic(context, getHttpGetTxtTraffic(httpUrl.length(), CommonUtils.getStringUTF8Length(apiResult)));
                    }
                }
                if (apiResult != null) {
                    exception = null;
                    break;
                }
            } catch (IOException e) {
                exception = e;
            }
            failedHosts.add(host);
            host = HostManager.getPreferedHost(sApiHosts, failedHosts);
        }
        HostManager.processFailedHost(sApiHosts, failedHosts);
        if (exception != null) {
            throw exception;
        }
        return apiResult;
    }

    /**
     * Appends nvps unsigned and sends the extra headers only when nvps is non-empty; without
     * parameters the headers are not sent. It uses the API host pool and returns null, not an
     * empty string, when the pool offers no host.
     */
    public static String doGetV1(Uri uri, List<NameValuePair> nvps, Context context, HashMap<String, String> headers)
            throws MalformedURLException, IOException {
        if (!CommonUtils.hasNetwork(context)) {
            return "";
        }
        Map<String, Integer> sApiHosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API);
        String host = HostManager.getPreferedHost(sApiHosts, null);
        String httpUrl = "";
        String apiResult = null;
        IOException exception = null;
        ArrayList<String> failedHosts = new ArrayList<String>();
        while (!TextUtils.isEmpty(host)) {
            try {
                httpUrl = replaceHost(uri.toString(), host);
                if (nvps == null || nvps.size() == 0) {
                    apiResult = Network.downloadXml(context, new URL(httpUrl));
                } else {
                    // Built from the URL whose host is already swapped, so no second replaceHost
                    // is needed.
                    android.net.Uri.Builder builder = Uri.parse(httpUrl).buildUpon();
                    for (NameValuePair parameter : nvps) {
                        builder.appendQueryParameter(parameter.getName(), parameter.getValue());
                    }
                    httpUrl = builder.build().toString();
                    apiResult = Network.downloadXml(context, new URL(httpUrl), USER_AGENT, null, headers);
                }
                if (apiResult != null) {
                    if (networkCallback != null) {
                        networkCallback.recordNewTraffic(context, getHttpGetTxtTraffic(httpUrl.length(), CommonUtils.getStringUTF8Length(apiResult)));
                    }
                }
                if (apiResult != null) {
                    exception = null;
                    break;
                }
            } catch (IOException e) {
                exception = e;
            }
            failedHosts.add(host);
            host = HostManager.getPreferedHost(sApiHosts, failedHosts);
        }
        HostManager.processFailedHost(sApiHosts, failedHosts);
        if (exception != null) {
            throw exception;
        }
        return apiResult;
    }

    /**
     * Sorts the caller's list in place by name and joins it as name=value pairs with ampersands;
     * for a=1 and b=2 given in either order the text starts a=1&b=2&. It then appends the three
     * salt pieces, converts the text with CommonUtils.getBytes, Base64-encodes it and returns
     * CommonUtils.getMd5Digest of the result. Values are joined raw, not URL-encoded, and a null
     * name makes compareTo throw NullPointerException.
     */
    public static String getKeyFromParams(List<NameValuePair> parameters) {
        Collections.sort(parameters, new Comparator<NameValuePair>() {
            public int compare(NameValuePair object1, NameValuePair object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        StringBuilder keyString = new StringBuilder();
        boolean first = true;
        for (NameValuePair parameter : parameters) {
            if (!first) {
                keyString.append("&");
            }
            keyString.append(parameter.getName()).append("=").append(parameter.getValue());
            first = false;
        }
        keyString.append("&").append(SALT_P1);
        keyString.append(SALT_P2);
        keyString.append(SALT_P3);
        String saltParameter = keyString.toString();
        byte[] data = CommonUtils.getBytes(saltParameter);
        String md5 = CommonUtils.getMd5Digest(new String(Base64Coder.encode(data)));

        return md5;
    }

    /**
     * Counts the characters of each non-empty name and value, ignoring separators and encoding,
     * then doubles the sum; the single pair a=bc gives (1+2)*2 = 6, and an empty list gives 0.
     */
    public static int getPostDataLength(List<NameValuePair> postDatas) {
        int length = 0;
        for (NameValuePair pair : postDatas) {
            if (!TextUtils.isEmpty(pair.getName())) {
                length += pair.getName().length();
            }
            if (!TextUtils.isEmpty(pair.getValue())) {
                length += pair.getValue().length();
            }
        }
        return length * 2;
    }

    public static String replaceHost(String url, String host) {
        int hostBegin = url.indexOf("://");
        int skipHost = url.indexOf("/", hostBegin + 3);
        return url.substring(0, hostBegin + 3) + host + url.substring(skipHost);
    }

    // Rough estimates of the bytes a request costs on the wire, headers included.
    public static int getHttpGetTxtTraffic(int uriSize, int contentSize) {
        // Adds 132 for every full 1448 bytes of reply plus 243, a fixed 1080, and the URL and
        // reply sizes. With uriSize 50 and contentSize 3000: 3243/1448 = 2, 2*132 = 264, and
        // 264+1080+50+3000 = 4394. Integer division drops any partial block.
        return (contentSize + 243) / 1448 * 132 + 1080 + uriSize + contentSize;
    }

    public static int getHttpPostTxtTraffic(int uriSize, int postSize, int retSize) {
        // Same shape for a text POST: uriSize 40, postSize 100 and retSize 500 give 300/1448 = 0,
        // so the result is 1011+100+40+500 = 1651.
        return (postSize + 200) / 1448 * 132 + 1011 + postSize + uriSize + retSize;
    }

    public static long getHttpGetFileTraffic(int uriSize, long contentSize) {
        // For a file GET, uriSize 60 and contentSize 10000 give 10000/1448 = 6 and 6*132 = 792, so
        // 1183+792+60+10000 = 12035; long arithmetic avoids int overflow for large files.
        return 1183L + contentSize / 1448L * 132L + uriSize + contentSize;
    }

    public static long getHttpPostFileTraffic(int uriSize, long postSize, int retSize) {
        // For a file POST only the uploaded size drives the per-block term: uriSize 50, postSize
        // 5000 and retSize 20 give 3*132 = 396, so 1372+396+50+5000+20 = 6838.
        return 1372L + postSize / 1448L * 132L + uriSize + postSize + retSize;
    }

    /**
     * Takes sid and token from the account manager. If either is empty, it calls refreshSidToken
     * once and re-reads both, returning false when the refresh reports failure. The four-argument
     * overload still rejects values that remain empty after a reported success.
     */
    public static boolean prepareParameters(Context context, List<NameValuePair> nvps) {
        MiliaoAccountManager am = MiliaoAccountManager.getInstance();
        String sid = am.getSid();
        String token = am.getToken();
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(token)) {
            boolean rs = am.refreshSidToken(context);
            if (!rs) {
                return false;
            }
            sid = am.getSid();
            token = am.getToken();
        }
        return prepareParameters(context, sid, token, nvps);
    }

    /**
     * 在网络操作时，不自动更新token，缓存中不存在，就不请求网络，调用方自己写重试机制。
     */
    public static boolean prepareParameters(Context context, String sid, String token, List<NameValuePair> nvps) {
        // Signing must finish before s and token are appended, so neither is part of the hashed
        // text, and the list ends sorted except for those two trailing entries.
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(token)) {
            return false;
        }
        String key = getKeyFromParamsV3(nvps, sid);
        nvps.add(new BasicNameValuePair("s", URLEncoder.encode(key)));
        nvps.add(new BasicNameValuePair("token", token));
        return true;
    }

    /**
     * Adds a current time entry to the caller's list, sorts the whole list by name, joins the
     * pairs with ampersands and appends an ampersand and sid. For b=2 at time T with sid X, the
     * text is b=2&time=T&X. That text is turned into bytes with the default charset of
     * String.getBytes, Base64-encoded, and hashed by CommonUtils.getMd5Digest.
     */
    public static String getKeyFromParamsV3(List<NameValuePair> parameters, String sid) {
        parameters.add(new BasicNameValuePair("time", String.valueOf(System.currentTimeMillis())));
        Collections.sort(parameters, new Comparator<NameValuePair>() {
            public int compare(NameValuePair object1, NameValuePair object2) {
                return object1.getName().compareTo(object2.getName());
            }
        });
        StringBuilder keyString = new StringBuilder();
        boolean first = true;
        for (NameValuePair parameter : parameters) {
            if (!first) {
                keyString.append("&");
            }
            keyString.append(parameter.getName()).append("=").append(parameter.getValue());
            first = false;
        }
        keyString.append("&").append(sid);
        String saltParameter = keyString.toString();
        byte[] data = saltParameter.getBytes();
        String md5 = CommonUtils.getMd5Digest(new String(Base64Coder.encode(data)));

        return md5;
    }

    /**
     * Parses the reply as a JSON object. When field S equals Err and field R equals 401, both
     * ignoring case, it asks the account manager to refresh sid and token. Non-JSON text or a
     * missing field raises JSONException, which is swallowed, and an empty reply is skipped;
     * nothing is reported back to the caller.
     */
    private static void checkResult(Context context, String result) {
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject object = new JSONObject(result);
                String s = object.getString("S");
                if (s.equalsIgnoreCase("Err")) {
                    String r = object.getString("R");
                    if (r.equalsIgnoreCase("401")) {
                        MiliaoAccountManager.getInstance().refreshSidToken(context);
                    }
                }
            }
        } catch (JSONException e) {
        }
    }

    /**
     * A URL containing onebox is uploaded only to its own host; any other URL is retried across
     * the upload host pool, with each pool host swapped into url.
     */
    public static String uploadMediaFile(Context context, String url, File file, long startPos, long endPos, String fileName,
            OnUploadProgress listener) throws IOException {
        Map<String, Integer> hosts;
        if (url.contains("onebox")) {
            hosts = new HashMap<String, Integer>();
            String host = Uri.parse(url).getHost();
            hosts.put(host, 1);
        } else {
            hosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.UPLOAD_FILE);
        }
        return uploadFileWithFallback(context, url, file, startPos, endPos, fileName, listener, hosts);
    }

    /**
     * Appends nvps to the query before signing, and getKeyFromParams then sorts only the list, so
     * the query keeps the caller's order while the key covers the sorted pairs. The whole file is
     * sent and no exception escapes; failure on every host yields null.
     */
    public static String uploadAPIFileV2(Context context, String url, List<NameValuePair> nvps, File file, String fileName,
            OnUploadProgress listener) {
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        for (NameValuePair parameter : nvps) {
            builder.appendQueryParameter(parameter.getName(), parameter.getValue());
        }
        String md5 = getKeyFromParams(nvps);
        builder.appendQueryParameter("s", md5);
        return uploadFileWithFallback(context, builder.toString(), file, 0, file.length(), fileName, listener,
                HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API));
    }

    /**
     * Wraps the listener so that only onUploaded reaches the caller during attempts. onStart is
     * sent once before the first host, and exactly one of onCompleted or onFailed after the loop.
     * Each attempt re-sends the whole range, and IOExceptions are caught per host, so the return
     * is the first successful reply.
     */
    private static String uploadFileWithFallback(Context context, String url, File file, long startPos, long endPos, String fileName,
            final OnUploadProgress listener, Map<String, Integer> hosts) {
        final OnUploadProgress listener_tmp = listener;
        OnUploadProgress lis = null;
        if (listener != null) {
            lis = new OnUploadProgress() {

                @Override
                public void onCompleted() {
                }

                @Override
                public void onFailed() {
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onUploaded(long downloaded) {
                    listener_tmp.onUploaded(downloaded);
                }

            };
        }
        String apiResult = null;
        String host = null;
        boolean isSuc = true;
        ArrayList<String> failedHosts = new ArrayList<String>();
        host = HostManager.getPreferedHost(hosts, failedHosts);
        if (listener != null) {
            listener.onStart();
        }
        while (!TextUtils.isEmpty(host)) {
            String url_replaced = replaceHost(url, host);
            try {
                apiResult = Utils.uploadFile(context, url_replaced, file, startPos, endPos, fileName, lis);
                isSuc = true;
                break;
            } catch (IOException e) {
                failedHosts.add(host);
                host = HostManager.getPreferedHost(hosts, failedHosts);
                isSuc = false;
            }
        }
        HostManager.processFailedHost(hosts, failedHosts);
        if (listener != null) {
            if (isSuc) {
                listener.onCompleted();
            } else {
                listener.onFailed();
            }
        }
        return apiResult;
    }

    /**
     * Sends bytes startPos to endPos of file as one multipart/form-data field named
     * filenameFormat, under the file's own name. It reads the whole reply into one string with
     * line breaks dropped and records cost and traffic. It notifies the listener itself, so
     * callers that also notify must wrap the listener as uploadFileWithFallback does. IOExceptions
     * are printed, reported to onFailed and rethrown.
     */
    public static String uploadFile(Context context, String url, File file, long startPos, long endPos, String filenameFormat,
            OnUploadProgress listener) throws IOException {
        String filename = file.getName();
        RandomAccessFile raf = null;
        DataOutputStream dos = null;
        BufferedReader rd = null;
        String host = null;
        long startTime = System.currentTimeMillis();
        try {
            // Fixed multipart boundary; the declared body length below depends on its five
            // characters.
            String attachName = "*****";
            URL requestURL = null;
            HttpURLConnection conn = null;
            requestURL = new URL(url);
            host = requestURL.getHost();
            // When Network.isCmwap reports true, the connection goes to the address from
            // Network.getCMWapUrl and the real host travels in X-Online-Host.
            if (Network.isCmwap(context)) {
                String reqUrl = Network.getCMWapUrl(requestURL);
                URL u = new URL(reqUrl);
                conn = (HttpURLConnection) u.openConnection();
                conn.setRequestProperty("X-Online-Host", host);
            } else {
                conn = (HttpURLConnection) requestURL.openConnection();
            }
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(10000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + attachName);
            int maxLength = 77 + (int) (endPos - startPos) + filenameFormat.length() + filename.length();
            conn.setFixedLengthStreamingMode(maxLength);
            if (listener != null) {
                listener.onStart();
            }
            dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + attachName + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"" + filenameFormat + "\";filename=\"" + file.getName() + "\"\r\n");
            dos.writeBytes("\r\n");
            raf = new RandomAccessFile(file, "r");
            // Reading starts at startPos and stops after endPos minus startPos bytes or at end of
            // file, whichever comes first.
            raf.skipBytes((int) startPos);
            byte[] buffer = new byte[1024];
            int numBytes = 0;
            long finished = 0L;
            int allLength = (int) (endPos - startPos);
            while (true) {
                // Each read asks for at most 1024 bytes and never more than what remains, so a
                // 2500-byte range is read as 1024, 1024 and 452, and the loop ends when finished
                // reaches 2500.
                int read = Math.min(buffer.length, allLength - (int) finished);
                numBytes = raf.read(buffer, 0, read);
                if (numBytes == -1) {
                    break;
                }
                dos.write(buffer, 0, numBytes);
                finished += numBytes;
                if (listener != null) {
                    listener.onUploaded(finished);
                }
                if (finished >= allLength) {
                    break;
                }
            }
            dos.writeBytes("\r\n");
            dos.writeBytes("--");
            dos.writeBytes(attachName);
            dos.writeBytes("--");
            dos.writeBytes("\r\n");
            dos.flush();
            // getInputStream waits for the server's response; the wrapped stream is read line by
            // line until it ends.
            InputStream is = new Network.DoneHandlerInputStream(conn.getInputStream());
            rd = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            if (networkCallback != null) {
                // Cost is reported as elapsed milliseconds with the declared body length; traffic
                // uses the file POST estimate with the range size and the reply length.
                networkCallback.recordNetworkCost(Utils.NETWORK_ACCESS_UPLOAD_BPS, host, System.currentTimeMillis() - startTime,
                        maxLength, context);
                networkCallback.recordNewTraffic(context,
                        getHttpPostFileTraffic(url.length(), endPos - startPos, CommonUtils.getStringUTF8Length(sb.toString())));
            }
            if (listener != null) {
                listener.onCompleted();
            }
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
            // A failure is recorded here as an access with true, and the finally block records
            // another access with false on every path, success or failure.
            if (networkCallback != null) {
                networkCallback.recordNetworkAccess(Utils.NETWORK_ACCESS_UPLOAD_BPS, host, true, context);
            }
            if (listener != null) {
                listener.onFailed();
            }
            throw e;
        } finally {
            if (networkCallback != null) {
                networkCallback.recordNetworkAccess(Utils.NETWORK_ACCESS_UPLOAD_BPS, host, false, context);
            }
            // Streams are closed in the order file, request, reply; a close failure is printed and
            // not rethrown, so it never replaces the returned reply or the original exception.
            try {
                if (raf != null) {
                    raf.close();
                }
                if (dos != null) {
                    dos.close();
                }
                if (rd != null) {
                    rd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Applies the same 10-second connect and 15-second read limits that uploadFile sets directly.
     */
    public static void setConnectionTimeout(HttpURLConnection connection) {
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(15000);
    }

    /**
     * Selects whether downloadMediaFile retries across the download host pool or makes a single
     * attempt on the URL as given.
     */
    public static enum IS_USE_FALLBACK {
        USE_FALLBACK, NOT_USE_FALLBACK
    }

    public static boolean downloadMediaFile(Context context, String resId, String urlStr, File file, OnDownloadProgress listener,
            boolean checkCancel, boolean resume) {
        Map<String, Integer> hosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.DOWNLOAD_FILE);
        return downloadFile(context, resId, urlStr, file, listener, checkCancel, hosts, resume);
    }

    /**
     * NOT_USE_FALLBACK and a null argument both leave hosts null, which makes downloadFile try
     * only urlStr as given.
     */
    public static boolean downloadMediaFile(Context context, String resId, String urlStr, File file, OnDownloadProgress listener,
            boolean checkCancel, boolean resume, IS_USE_FALLBACK isFallBack) {
        Map<String, Integer> hosts = null;
        if (isFallBack == IS_USE_FALLBACK.USE_FALLBACK) {
            hosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.DOWNLOAD_FILE);
        }
        return downloadFile(context, resId, urlStr, file, listener, checkCancel, hosts, resume);
    }

    /**
     * Uses the API host pool and never resumes, so any existing file content is overwritten.
     */
    public static boolean downloadAPIFile(Context context, String resId, String urlStr, File file, OnDownloadProgress listener,
            boolean checkCancel) {
        Map<String, Integer> hosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.API);
        return downloadFile(context, resId, urlStr, file, listener, checkCancel, hosts, false);
    }

    /**
     * Probes urlStr once with redirects disabled. A 3xx reply with a Location header replaces
     * urlStr; any other status keeps it. The resulting URL is then downloaded across the download
     * host pool, with each pool host swapped in. A 3xx without Location, a malformed URL or an
     * IOException during the probe ends with onFailed and false.
     */
    public static boolean downloadRedirectedFile(Context context, String resId, String urlStr, File file, OnDownloadProgress listener,
            boolean checkCancel, boolean resume) {
        HttpURLConnection connection = null;
        URL url = null;
        try {
            url = new URL(urlStr);
            if (Network.isCmwap(context)) {
                String reqUrl = Network.getCMWapUrl(url);
                URL u = new URL(reqUrl);
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestProperty("X-Online-Host", url.getHost());
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setInstanceFollowRedirects(false);
            setConnectionTimeout(connection);
            // getResponseCode sends the probe request; only the status and the Location header are
            // used.
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String location = connection.getHeaderField("location");
                if (!TextUtils.isEmpty(location)) {
                    urlStr = location;
                } else {
                    if (listener != null) {
                        listener.onFailed();
                    }
                    return false;
                }
            }
            Map<String, Integer> hosts = HostManager.getHostsFromType(context, HostManager.HOST_TYPE.DOWNLOAD_FILE);
            return downloadFile(context, resId, urlStr, file, listener, checkCancel, hosts, resume);
        } catch (MalformedURLException e) {
        } catch (IOException e) {
        }
        if (listener != null) {
            listener.onFailed();
        }
        return false;
    }

    /**
     * Tries each host until an attempt ends in success or cancel; only a failure moves on, so a
     * cancel stops the loop at once. The inner download's callbacks are hidden except progress,
     * and the caller gets exactly one final callback. Null hosts means one attempt on urlStr with
     * no host bookkeeping. Returns true only for success.
     */
    public static boolean downloadFile(Context context, String resId, String urlStr, File file, OnDownloadProgress listener,
            boolean checkCancel, Map<String, Integer> hosts, boolean resume) {
        final OnDownloadProgress listener_tmp = listener;
        OnDownloadProgress lis = null;
        if (listener != null) {
            lis = new OnDownloadProgress() {
                @Override
                public void onCompleted(String path) {
                }

                @Override
                public void onCanceled() {
                }

                @Override
                public void onDownloaded(long downloaded, long total) {
                    listener_tmp.onDownloaded(downloaded, total);
                }

                @Override
                public void onFailed() {
                }
            };
        }
        // Starts as failed, so an empty pool, where no attempt runs, reports failure.
        int state = DOWNLOAD_STATE_FAILED;
        String host = null;
        if (hosts != null) {
            ArrayList<String> failedHosts = new ArrayList<String>();
            host = HostManager.getPreferedHost(hosts, failedHosts);
            while (!TextUtils.isEmpty(host)) {
                String path = replaceHost(urlStr, host);
                // Slot 1 of the returned array holds the outcome; the response code and byte count
                // are not used here.
                state = Utils.downloadFile(context, resId, path, file, lis, checkCancel, resume)[1];
                if (DOWNLOAD_STATE_FAILED == state) {
                    failedHosts.add(host);
                } else {
                    break;
                }
                host = HostManager.getPreferedHost(hosts, failedHosts);
            }
            HostManager.processFailedHost(hosts, failedHosts);
        } else {
            state = Utils.downloadFile(context, resId, urlStr, file, lis, checkCancel, resume)[1];
        }
        if (listener != null) {
            switch (state) {
                case DOWNLOAD_STATE_CANCEL:
                    listener.onCanceled();
                    break;
                case DOWNLOAD_STATE_FAILED:
                    listener.onFailed();
                    break;
                case DOWNLOAD_STATE_SUCCESS:
                    listener.onCompleted(file.getAbsolutePath());
                    break;
            }
        }
        return state == DOWNLOAD_STATE_SUCCESS;
    }

    /**
     * Downloads urlStr into file in one attempt and returns the response code, the outcome code
     * and the bytes held, which include a kept resumed prefix and are cast to int. It notifies the
     * listener itself on every path except the early return for a -1 response code. A busy SD card
     * or a missing network returns 0, failed, 0 after onFailed.
     */
    public static int[] downloadFile(Context context, String resId, String urlStr, File file, OnDownloadProgress listener,
            boolean checkCancel, boolean resume) {
        if (CommonUtils.isSDCardBusy() || !CommonUtils.hasNetwork(context)) {
            if (listener != null) {
                listener.onFailed();
            }
            return new int[] { 0, DOWNLOAD_STATE_FAILED, 0 };
        }
        String host = null;
        boolean cancel = false;
        boolean result = false;
        int responseCode = 0;
        long downloaded = 0;
        FileOutputStream fos = null;
        InputStream is = null;
        HttpURLConnection connection = null;
        URL url = null;
        long startTime = System.currentTimeMillis();
        try {
            url = new URL(urlStr);
            host = url.getHost();
            // setFollowRedirects is a static HttpURLConnection setting, so this turns on redirect
            // following for every later connection in the process that does not override it.
            HttpURLConnection.setFollowRedirects(true);
            if (Network.isCmwap(context)) {
                String reqUrl = Network.getCMWapUrl(url);
                URL u = new URL(reqUrl);
                connection = (HttpURLConnection) u.openConnection();
                connection.setRequestProperty("X-Online-Host", host);
            } else {
                connection = (HttpURLConnection) url.openConnection();
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            long existSize = file.length();
            int contentLength = 0;
            // Resuming asks for the bytes from the current file size onward; for a 4000-byte file
            // the header is bytes=4000- and counting starts at 4000.
            if (resume && existSize != 0) {
                String start_pos = String.format("bytes=%d-", Long.valueOf(existSize));
                connection.setRequestProperty("Range", start_pos);
                downloaded = existSize;
            }
            setConnectionTimeout(connection);
            connection.connect();
            responseCode = connection.getResponseCode();
            // Returning from inside try still runs the finally block, so access and traffic are
            // recorded, but the listener gets no callback on this path.
            if (responseCode == -1) {
                return new int[] { -1, DOWNLOAD_STATE_FAILED, 0 };
            }
            // Any reply other than 206 means the server ignored the range, so the partial file is
            // deleted and the download restarts from zero with an overwriting stream.
            if (resume && existSize > 0 && responseCode != HttpURLConnection.HTTP_PARTIAL) {
                existSize = 0;
                downloaded = 0;
                resume = false;
                if (file.exists() && file.isFile()) {
                    file.delete();
                }
            }
            // With a 206 reply the total is the kept size plus the remaining length: 4000 kept and
            // a Content-Length of 6000 give 10000. Without resume, getContentLength is used as is.
            if (resume) {
                contentLength = (int) existSize + connection.getContentLength();
            } else {
                contentLength = connection.getContentLength();
            }
            // The first progress call reports the kept prefix, or 0 after a restart, before any
            // new byte arrives.
            if (listener != null) {
                listener.onDownloaded(existSize, contentLength);
            }
            is = new Network.DoneHandlerInputStream(connection.getInputStream());
            byte[] buffer = new byte[10240];
            int numBytes = 0;
            // The append flag follows resume, which is false after a restart, so a full download
            // truncates the file.
            fos = new FileOutputStream(file, resume);
            while ((numBytes = is.read(buffer)) != -1) {
                // Cancellation is polled before each chunk is written, and only when checkCancel
                // is set and a callback exists; bytes already written stay in the file.
                if (checkCancel && Utils.networkCallback != null) {
                    if (!Utils.networkCallback.continueDownloading(resId)) {
                        cancel = true;
                        break;
                    }
                }
                fos.write(buffer, 0, numBytes);
                downloaded += numBytes;
                if (listener != null) {
                    listener.onDownloaded(downloaded, contentLength);
                }
            }
            // Cost is recorded only for downloads that ran to the end of the stream, using the
            // total bytes held, including a resumed prefix.
            if (!cancel) {
                if (networkCallback != null) {
                    networkCallback.recordNetworkCost(Utils.NETWORK_ACCESS_DOWNLOAD_BPS, host, System.currentTimeMillis() - startTime,
                            downloaded, context);
                }
                result = true;
            }
        } catch (IOException e) {
            // An IOException leaves result false and is recorded as a failed access; it is not
            // rethrown.
            if (networkCallback != null) {
                networkCallback.recordNetworkAccess(Utils.NETWORK_ACCESS_DOWNLOAD_BPS, host, true, context);
            }
        } finally {
            // Runs on every path, including the early return: records an access with false and a
            // traffic estimate from the URL length and the bytes held.
            if (networkCallback != null) {
                networkCallback.recordNetworkAccess(Utils.NETWORK_ACCESS_DOWNLOAD_BPS, host, false, context);
                networkCallback.recordNewTraffic(context, getHttpGetFileTraffic(urlStr.length(), downloaded));
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    // A failed close of the output stream turns the outcome into a failure, even
                    // after the whole body was read.
                    result = false;
                }
            }
        }
        // Cancel takes precedence over failure, and success requires result, which a close error
        // can clear.
        if (listener != null) {
            if (cancel) {
                listener.onCanceled();
            } else if (!result) {
                listener.onFailed();
            } else {
                listener.onCompleted(file.getAbsolutePath());
            }
        }
        // The outcome code here matches the listener call made just above.
        return new int[] { responseCode, cancel ? DOWNLOAD_STATE_CANCEL : result ? DOWNLOAD_STATE_SUCCESS : DOWNLOAD_STATE_FAILED,
                (int) downloaded };
    }
}
