/*
 * Sends blocking HTTP or HTTPS requests through HttpURLConnection and returns the response body as
 * a string, builds a time-based query token from an MD5 hex digest, and has private helpers that
 * copy and delete feedback files between directories. Each request method parses the URL first,
 * opens a connection matching the scheme, applies the shared timeouts, adds caller headers, and
 * reads the body only on a 200 status. Exceptions raised after URL parsing are caught and logged,
 * leaving the empty default result. The finally blocks close the reader and disconnect, and each
 * call blocks the calling thread for up to the connect and read timeouts.
 */
package com.xiaomi.systemdoctor.util;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

/**
 * Support Https and Http interface.
 */
public class HttpsUtils {

    private static final String TAG = "SystemDoctor_HttpsUtils";

    protected static final String HTTP_PROTOCAL = "http";

    protected static final String HTTPS_PROTOCAL = "https";

    /**
     * Milliseconds, so each request gets ten seconds to establish the connection.
     */
    private static final int CONNECT_TIMEOUT = 10000;

    /**
     * Read timeout in milliseconds, applied by all three request methods.
     */
    private static final int WIFI_READ_TIMEOUT = 10000;

    private static final int GPRS_READ_TIMEOUT = 30000;

    private static final String DRAFT_OUT_PATH = "/data/data/com.xiaomi.systemdoctor/cache/outbox/";

    /**
     * Passes null headers, so Content-Type is the only request property set.
     */
    public static String httpsPost(String url, String postData) {
        return httpsPost(url, postData, null);
    }

    /**
     * Returns the response body on HTTP 200 and an empty string otherwise, including when url or
     * postData is null or empty.
     */
    public static String httpsPost(String url, String postData, Map<String, String> newHeaders) {
        String ret = "";
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(postData)) {
            Utils.logI(TAG, "httpsPost url or postData is empty");
            return ret;
        }

        Utils.logD(TAG, "httpsPost url:" + url + ",headers:" + newHeaders + ",postData:" + postData);
        HttpURLConnection conn = null;
        URL currUrl = null;
        BufferedReader br = null;

        // Parsed on its own so a malformed URL returns before any connection is opened.
        try {
            currUrl = new URL(url);
        } catch (MalformedURLException e) {
            Utils.logI(TAG, "httpsPost generate url fail, return");
            return ret;
        }

        try {
            // Schemes other than http or https give a connection that fails the cast, and the
            // ClassCastException lands in the catch below, leaving the empty result.
            if (currUrl.getProtocol().toLowerCase().equals(HTTPS_PROTOCAL)) {
                Utils.logI(TAG, "httpsPost url is https");
                conn = (HttpsURLConnection) currUrl.openConnection();
            } else {
                Utils.logI(TAG, "httpsPost url is http");
                conn = (HttpURLConnection) currUrl.openConnection();
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(WIFI_READ_TIMEOUT);
            conn.setRequestMethod("POST");
            // Required before getOutputStream can be called to send the body.
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            // addRequestProperty below appends rather than replaces, so a caller-supplied
            // Content-Type adds a second value to this one.
            conn.setRequestProperty("Content-Type", "application/json");
            if (newHeaders != null && newHeaders.size() > 0) {
                for (String key: newHeaders.keySet()) {
                    conn.addRequestProperty(key, newHeaders.get(key));
                }
            }
            // All request properties must be set before this point, because the connection rejects
            // changes to them once connected.
            conn.connect();

            OutputStream out = conn.getOutputStream();
            // getBytes uses the platform default charset, so non-ASCII JSON depends on the device
            // setting.
            out.write(postData.getBytes());
            out.close();

            // Only 200 counts as success; a 201 or 204 is logged and leaves the empty result.
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                // readLine strips line terminators, so a body "a\nb" is returned as "ab".
                while ((line = br.readLine()) != null) {
                    stringBuilder.append(line);
                }
                ret = stringBuilder.toString();
                Utils.logD(TAG, "httpsPost responseCode == OK ret:" + ret);
            } else {
                Utils.logI(TAG, "httpsPost responseCode != OK ret:" + ret + ", code:" + responseCode);
            }
        } catch (Exception e) {
            Utils.logW(TAG, "httpsPost Exception e:" + e.getMessage());
        } finally {
            // br is only assigned on the 200 path, so it may be null here.
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Utils.logW(TAG, "httpsPost IOException e:" + e.getMessage());
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return ret;
    }

    public static String httpsGet(String url) {
        return httpsGet(url, null);
    }

    /**
     * Same flow as httpsPost but with no body and no default Content-Type header; an empty string
     * on failure.
     */
    public static String httpsGet(String url, Map<String, String> newHeaders) {
        String ret = "";

        // Only logs; an empty url then fails URL parsing below and returns the empty string there.
        if (TextUtils.isEmpty(url)) {
            Utils.logI(TAG, "httpsGet url is empty, return");
        }

        Utils.logD(TAG, "httpsGet url:" + url + ",headers:" + newHeaders);
        HttpURLConnection conn = null;
        URL currUrl = null;
        BufferedReader br = null;
        try {
            currUrl = new URL(url);
        } catch (MalformedURLException e) {
            Utils.logI(TAG, "httpsGet generate url fail, return");
            return ret;
        }

        try {
            if (currUrl.getProtocol().toLowerCase().equals(HTTPS_PROTOCAL)) {
                Utils.logI(TAG, "httpsGet url is https");
                conn = (HttpsURLConnection) currUrl.openConnection();
            } else {
                Utils.logI(TAG, "httpsGet url is http");
                conn = (HttpURLConnection) currUrl.openConnection();
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(WIFI_READ_TIMEOUT);
            conn.setRequestMethod("GET");
            // GET sends no body, so no output stream is opened.
            conn.setDoOutput(false);

            if (newHeaders != null && newHeaders.size() > 0) {
                for (String key: newHeaders.keySet()) {
                    conn.addRequestProperty(key, newHeaders.get(key));
                }
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            // HTTP_OK is the same constant inherited from HttpURLConnection, so this matches the
            // check in httpsPost.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                ret = sb.toString();
                Utils.logD(TAG, "httpsGet responseCode == OK ret:" + ret);
            } else {
                Utils.logI(TAG, "httpsGet responseCode != OK ret:" + responseCode);
            }
        } catch (Exception e) {
            Utils.logW(TAG, "cjglog1 httpsGet Exception e:" + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Utils.logW(TAG, "httpsGet IOException e:" + e.getMessage());
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }


    /**
     *
     * @param url
     * @param newHeaders: null means default.
     * @return response from server and the server's Date header.
     */
    public static Pair<String, String> httpsGetWithServerMili(String url, Map<String, String> newHeaders) {
        // Default of empty body and null date, returned unchanged on every failure path.
        Pair<String, String> ret = new Pair<>("", null);

        if (TextUtils.isEmpty(url)) {
            Utils.logI(TAG, "httpsGet url is empty, return");
            return ret;
        }

        Utils.logD(TAG, "httpsGet url:" + url + ",headers:" + newHeaders);
        HttpURLConnection conn = null;
        URL currUrl = null;
        BufferedReader br = null;
        try {
            currUrl = new URL(url);
        } catch (MalformedURLException e) {
            Utils.logI(TAG, "httpsGet generate url fail, return");
            return ret;
        }

        try {
            // Compares to the literal "https", which equals HTTPS_PROTOCAL.
            if (currUrl.getProtocol().toLowerCase().equals("https")) {
                Utils.logI(TAG, "httpsGet url is https");
                conn = (HttpsURLConnection) currUrl.openConnection();
            } else {
                Utils.logI(TAG, "httpsGet url is http");
                conn = (HttpURLConnection) currUrl.openConnection();
            }
            conn.setConnectTimeout(CONNECT_TIMEOUT);
            conn.setReadTimeout(WIFI_READ_TIMEOUT);
            conn.setRequestMethod("GET");
            conn.setDoOutput(false);

            if (newHeaders != null && newHeaders.size() > 0) {
                for (String key: newHeaders.keySet()) {
                    conn.addRequestProperty(key, newHeaders.get(key));
                }
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuffer sb = new StringBuffer();
                String line;
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                // The server Date header goes in the second element.
                String responseBody = sb.toString();
                Utils.logD(TAG, "httpsGet responseCode == OK ret:" + responseBody);
                // The raw header string as the server sent it, or null when the response has no
                // Date header.
                String date = conn.getHeaderField("Date");
                Utils.logD(TAG, "Response Date:" + date);
                ret = new Pair<>(responseBody, date);
            } else {
                Utils.logI(TAG, "httpsGet responseCode != OK ret:" + responseCode);
            }
        } catch (Exception e) {
            Utils.logW(TAG, "httpsGet Exception e1:" + e.getMessage());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    Utils.logW(TAG, "httpsGet IOException e:" + e.getMessage());
                }
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return ret;
    }

    /**
     * Builds a query suffix "?r=<seconds>&t=<md5(sid + seconds)>". For example, a clock of
     * 12345678 ms gives r "12345" and t equal to the MD5 hex of sid followed by "12345".
     */
    public static String addToken(String sid) {
        StringBuilder ret = new StringBuilder();
        String r = String.valueOf(System.currentTimeMillis() / 1000);
        // r comes from String.valueOf of a long and is never empty, so only an empty or null sid
        // decides whether the result is "".
        if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(r)) {
            String token = MD5(sid + r);
            ret.append("?r=");
            ret.append(r);
            ret.append("&t=");
            ret.append(token);
        }
        return ret.toString();
    }

    /**
     * Returns the lowercase hex MD5 of source, 32 characters for the 16-byte digest, or "" if
     * hashing fails.
     */
    public final static String MD5(String source) {
        //MD5 值应该为32位16进制数值
        String ret = "";
        char[] hexDigits = new char[] {
                '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
                'a', 'b', 'c', 'd', 'e', 'f' };
        try {
            // Uses the platform default charset, so identical text can hash differently on devices
            // with different defaults.
            byte[] bytes = source.getBytes();
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(bytes);
            byte[] encryptBytes = digest.digest();
            int n = encryptBytes.length;
            char[] result = new char[n * 2];
            int k = 0;

            for (int i = 0; i < n; i++) {
                //每个字节转换为两个16进制字符
                byte tempByte = encryptBytes[i];
                // The byte is sign-extended to int before the shift, and the 0xf mask keeps only
                // the high nibble. For example, byte -1 (0xff) shifts to 0x0fffffff, masks to 15
                // and yields 'f'.
                result[k++] = hexDigits[tempByte >>> 4 & 0xf];
                result[k++] = hexDigits[tempByte & 0xf];
            }
            ret = new String(result);
        } catch (Exception e) {
            // On failure ret stays "", so callers of addToken would get "&t=" followed by nothing.
            Log.e(TAG, "Generate md5 value failed." + e.getMessage());
        }

        return ret;
    }

    /**
     * 复制文件到目标文件
     *
     * @param sourceFile
     * @param targetFile :不存在自动创建
     */
    private static void copyFile(String sourceFile, String targetFile) {
        // Copies sourceFile into targetFile in 4 KB chunks. FileOutputStream creates or truncates
        // the target but not its parent directory, so a missing directory makes the open fail,
        // which is logged only.
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(sourceFile);
            output = new FileOutputStream(targetFile);
            byte[] b = new byte[1024 * 4];
            int len;
            // read returns -1 at end of stream, and only len bytes of each chunk are written, so
            // the last partial chunk is not padded.
            while ((len = input.read(b)) != -1) {
                output.write(b, 0, len);
            }
            output.flush();
            input.close();
            output.close();
        } catch (Exception e) {
            Log.d(TAG, "cjglog1 copy final file fail" + e.getMessage());
        }  finally {
            // The streams were already closed on success; closing again here covers the case where
            // an exception skipped those calls.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (output != null) {
                try {
                    output.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 复制文件夹中的文件  --> 取失败文件
     *
     * @param sourcePath
     */
    private static void copyFiles(String sourcePath) {

        // sourcePath must end with a separator because file paths below are built by plain string
        // concatenation.
        File sourceFile = new File(sourcePath);
        File[] files = sourceFile.listFiles();
        // listFiles returns null when the path is not a directory or cannot be read, which ends
        // the copy with nothing done.
        if (files == null) {
            return;
        }
        for(File f : files) {
            Log.d(TAG, "cjglog1 copyFiles " + f.getName());
            // Only regular files whose name contains "system_doctor_feedback" are copied;
            // directories and other files are skipped.
            if(f.isFile() && f.getName().contains("system_doctor_feedback")) {
                // 直接复制文件
                deleteFile("/sdcard/outbox/");
                copyFile(sourcePath + f.getName(), "/sdcard/outbox/" + f.getName());

            }
        }
    }

    /**
     * Deletes only regular files in targetPath whose name contains "system_doctor_feedback",
     * leaving other files and subdirectories in place, and returns quietly if the directory cannot
     * be listed.
     */
    private static void deleteFile(String targetPath) {
        File targetFile = new File(targetPath);
        File[] files = targetFile.listFiles();
        if (files == null) {
            return;
        }
        for(File f : files) {
            Log.d(TAG, "cjglog1 deleteFile " + f.getName());
            if(f.isFile() && f.getName().contains("system_doctor_feedback")) {
                f.delete();
            }
        }
    }

}
