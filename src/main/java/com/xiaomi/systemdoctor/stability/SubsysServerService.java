/*
 * Runs a background service that does all of its work on one handler thread: each start intent
 * becomes a message, and each message handler ends by posting another message or a stop-self
 * message. One path zips the report files that match a key pattern into an outbox. When Wi-Fi is
 * connected it hands each outbox file to a splice upload service; otherwise it schedules an upload
 * job. A second path asks a cloud endpoint for an image URL based on the serial and platform,
 * downloads the image through DownloadManager, checks it against the CPU id and the MD5 values in
 * a meta file, and flashes two partitions through a native proxy. Because these steps run across
 * separate service starts, they share state through the preference profile
 * "systemdoctor_subsys_upload_profile": the URL, the download id, path and name, and a flashed
 * flag.
 */
package com.xiaomi.systemdoctor.stability;

import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.systemdoctor.BootReceiver;
import com.xiaomi.systemdoctor.util.FDSSpliceUploadService;
import com.xiaomi.systemdoctor.util.FileUtil;
import com.xiaomi.systemdoctor.util.Globals;
import com.xiaomi.systemdoctor.util.HttpsUtils;
import com.xiaomi.systemdoctor.util.OctVmNativeProxy;
import com.xiaomi.systemdoctor.util.PreferenceUtils;
import com.xiaomi.systemdoctor.util.Utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;

import miui.os.Build;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A start-only service, since onBind returns null. Its lifetime ends when a SUBSYS_STOP_SELF
 * message is handled, not when onStartCommand returns.
 */
public class SubsysServerService extends Service {
    public static final String TAG = "SystemDoctor_" + SubsysServerService.class.getSimpleName();


    /**
     * Intent actions that onStartCommand recognises. They are compared case-insensitively, and
     * each one posts a single handler message that starts its flow.
     */
    public static final String ACTION_UPLOAD_SUBSYS_REPORT = "action_upload_subsys_report";
    public static final String ACTION_FLASH_SUBSYS_IMAGE   = "action_flash_subsys_image";
    public static final String ACTION_DOWNLOAD_FLASH_IMAGE = "action_download_flash_image";
    public static final String ACTION_WIFI_CONNECT_CHANGED = "action_wifi_connect_changed";
    public static final String ACTION_MIPUSH_FLASH_DP = "action_mipush_flash_dp";
    public static final String ACTION_MIPUSH_CLEAN_DP = "action_mipush_clean_dp";


    // Subsys Server Handler Msg Type
    private static final int SUBSYS_STOP_SELF        = 0;
    /**
     * Message codes handled by SubsysHanlder. They run one at a time, in the order they were
     * posted, on the handler thread.
     */
    private static final int SUBSYS_QUERY_CLOUD_DATA = 1;
    private static final int SUBSYS_REQUEST_URL      = 2;
    private static final int SUBSYS_HANDLE_REPORT    = 3;
    private static final int SUBSYS_UPLOAD_REPORT    = 4;
    private static final int SUBSYS_DOWMLOAD_IMAGE   = 5;
    private static final int SUBSYS_FLASH_IMAGE      = 6;
    private static final int SUBSYS_QUERY_CLOUD_MIPUSH_FLASH = 7;
    private static final int SUBSYS_QUERY_CLOUD_MIPUSH_CLEAN = 8;

    private static final int MAX_SIZE_PER_SLICE         = 3*1024*1024;
    /**
     * Keyed by Build.PRODUCT. Membership decides whether the cloud query, the push flash and the
     * push clean go ahead at all, and the value becomes a path segment of the request URL.
     */
    private HashMap<String, String> mPlatformMap = new HashMap<String, String>();

    /**
     * Created and started in onCreate. Its looper is quit in onDestroy.
     */
    private HandlerThread mHanlderThread;
    private SubsysHanlder mHanlder;
    private Looper        mLooper;

    /**
     * Registered only when ACTION_DOWNLOAD_FLASH_IMAGE arrives, replaced on every such start, and
     * unregistered in onDestroy.
     */
    DownloadReceiver mReceiver;

    /**
     * Accepts names that end in ".zip" followed by exactly three digits. For example,
     * "report.zip001" matches, while "report.zip" and "report.zip01" do not. Matching files are
     * purged from the outbox before uploading.
     */
    class FalseZipFileFilter implements FilenameFilter {
        public boolean accept(File dir, String filename) {
            return filename.matches(".*\\.zip\\d\\d\\d$");
        }
    }

    /**
     * Accepts any file whose name contains the given pattern as a case-sensitive substring, at any
     * position.
     */
    class SubsysFilter implements FilenameFilter {
        String fName = null;
        public SubsysFilter(String name) {
            fName = name;
        }

        public boolean accept(File dir, String filename) {
            return filename.contains(fName);
        }
    }

    /**
     * Called once from onCreate. The platform strings end up in the request URL built by
     * subsysDownloadRequestURL.
     */
    private void initMap() {
        // device codename -> platform
        mPlatformMap.put("sagit", "8998");
        mPlatformMap.put("oxygen", "8953");
        mPlatformMap.put("jason", "sdm660");
        mPlatformMap.put("chiron", "8998");
        mPlatformMap.put("gemini", "8996");
        mPlatformMap.put("polaris", "sdm845");
        mPlatformMap.put("sirius", "sdm670");
        mPlatformMap.put("nitrogen", "sdm636");
        mPlatformMap.put("beryllium", "sdm845");
        mPlatformMap.put("dipper", "sdm845");
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        // The thread is started before getLooper is called, because getLooper waits for the
        // thread's looper to exist. The handler is bound to that looper, so all handleMessage
        // work, including sleeps, HTTP requests and unzipping, runs off the main thread.
        mHanlderThread = new HandlerThread("SubsysHanlerThread");
        mHanlderThread.start();
        mLooper = mHanlderThread.getLooper();
        mHanlder = new SubsysHanlder(mLooper);

        initMap();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action is passed to the superclass default instead of being
        // handled here.
        if (intent != null && intent.getAction() != null) {
            Log.d(TAG, "SubsysServerService action : " + intent.getAction());

            // Each action is checked with its own if statement. Since the action strings are
            // distinct, at most one branch runs per start.
            if (intent.getAction().equalsIgnoreCase(ACTION_FLASH_SUBSYS_IMAGE)) {
                sendMessages(SUBSYS_QUERY_CLOUD_DATA);
            }

            if (intent.getAction().equalsIgnoreCase(ACTION_UPLOAD_SUBSYS_REPORT)) {
                Log.d(TAG, "SubsysServerService ACTION_UPLOAD_SUBSYS_REPORT");
                // The extras must carry "keyPattern" and "type". queryWhetherZipAndScheduleUpload
                // reads them to choose and name the files it zips.
                if (intent.getExtras() != null) {
                    sendMessages(SUBSYS_HANDLE_REPORT, intent.getExtras());
                } else {
                    Log.e(TAG, "The Bundle in the Intent is null");
                }
            }

            if (intent.getAction().equalsIgnoreCase(ACTION_WIFI_CONNECT_CHANGED)) {
                sendMessages(SUBSYS_UPLOAD_REPORT);
            }

            if (intent.getAction().equalsIgnoreCase(ACTION_DOWNLOAD_FLASH_IMAGE)) {
                // The previous receiver is unregistered before it is replaced. Otherwise two
                // registered receivers would both call onDownloadCompleted for the same completion
                // broadcast.
                if (mReceiver != null) {
                    unregisterReceiver(mReceiver);
                }
                mReceiver = new DownloadReceiver();

                IntentFilter filter = new IntentFilter();
                filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                // The receiver is registered before the download message is posted, so the
                // completion broadcast cannot arrive before anything is listening for it.
                registerReceiver(mReceiver, filter);
                sendMessages(SUBSYS_DOWMLOAD_IMAGE);
            }

            if (intent.getAction().equalsIgnoreCase(ACTION_MIPUSH_FLASH_DP)) {
                sendMessages(SUBSYS_QUERY_CLOUD_MIPUSH_FLASH);
            }

            if (intent.getAction().equalsIgnoreCase(ACTION_MIPUSH_CLEAN_DP)) {
                sendMessages(SUBSYS_QUERY_CLOUD_MIPUSH_CLEAN);
            }

            // With START_NOT_STICKY, the system does not recreate the service with a null intent
            // after it is killed.
            return Service.START_NOT_STICKY;
        } else {
            return super.onStartCommand(intent, flags, startId);

        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // Quitting the looper discards any messages still queued, so steps that were posted but
        // not yet handled never run.
        mLooper.quit();

        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }
        super.onDestroy();
    }

    /**
     * Returns null when the product is empty or not in mPlatformMap. Otherwise it builds base +
     * serial + "/" + platform + "/fileurl" followed by the token from Utils.addToken over the
     * current UTC seconds. For example, a product mapped to "sdm845" yields
     * ".../<serial>/sdm845/fileurl<token>".
     */
    private String subsysDownloadRequestURL() {
        String URL = null;
        String baseUrl = "https://dp.vendor.example/api/v1/secureboots/debugpolicy/";
        String device = Build.PRODUCT;
        String platform = null;

        if (!TextUtils.isEmpty(device)) {
            if (mPlatformMap.containsKey(device)) {
                platform = mPlatformMap.get(device);
            }

            if (platform != null) {
                Log.d(TAG, "device name : " + device + " platform : " + platform);
                URL = baseUrl + Utils.getSerialNoForSubSys() +
                        File.separator + platform +
                        File.separator + "fileurl" +
                        Utils.addToken("YOUR_SUBSYS_TOKEN_KEY", "" + Utils.getUTCTimeInSec());
            }
        }

        return URL;
    }

    /**
     * Messages are queued rather than run inline. A call made from inside handleMessage therefore
     * takes effect only after the current handler returns.
     */
    private void sendMessages(int MsgType) {
        Message msg = mHanlder.obtainMessage();
        msg.what = MsgType;
        msg.sendToTarget();
    }

    /**
     * Used to pass the start intent's Bundle along with SUBSYS_HANDLE_REPORT.
     */
    private void sendMessages(int MsgType, Object obj) {
        Message msg = mHanlder.obtainMessage();
        msg.what = MsgType;
        msg.obj = obj;
        msg.sendToTarget();
    }

    class DownloadReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // onReceive runs on the main thread. It only forwards the id to onDownloadCompleted,
            // which queries DownloadManager and posts the next step to the handler.
            long completeDownloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            SubsysServerService.this.onDownloadCompleted(completeDownloadId);
        }
    }

    /**
     * Continues only if the broadcast id equals the id stored by queryDownloadAndFlashSubsysImage.
     * On a mismatch it returns without posting anything. A successful status posts
     * SUBSYS_FLASH_IMAGE; any other status, a null or empty cursor, or an exception posts
     * SUBSYS_STOP_SELF. The cursor is always closed in the finally block.
     */
    private void onDownloadCompleted(long completeDownloadId) {
        Cursor cursor = null;

        try {
            long downloadId = PreferenceUtils.getLongValue(SubsysServerService.this, "systemdoctor_subsys_upload_profile",
                    "download_image_id", -1L);
            if (completeDownloadId != downloadId) {
                Log.d(TAG, "onDownloadCompleted completeDownloadId ERROR, return");
                return;
            }

            DownloadManager downloadManager = (DownloadManager) SubsysServerService.this.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();
            Log.d(TAG, "onDownloadCompleted completeDownloadId:" + completeDownloadId);
            query.setFilterById(completeDownloadId);
            cursor = downloadManager.query(query);
            if (cursor == null) {
                Log.e(TAG, "onDownloadCompleted Cursor is null");
                sendMessages(SUBSYS_STOP_SELF);
                return;
            }

            if (cursor.moveToFirst()) {
                // STATUS_SUCCESSFUL is the only status that moves on to flashing. Failed, paused
                // or pending downloads all stop the service.
                int status = cursor.getInt(cursor
                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    sendMessages(SUBSYS_FLASH_IMAGE);
                }  else {
                    sendMessages(SUBSYS_STOP_SELF);
                    Utils.logW(TAG, "onDownloadCompleted fail status:" + status);
                }
            } else {
                sendMessages(SUBSYS_STOP_SELF);
                Log.e(TAG, "onDownloadCompleted cursor is empty");
            }
        } catch (Exception ex) {
            Log.e(TAG, "onDownloadCompleted Exception ex:" + ex.getMessage());
            sendMessages(SUBSYS_STOP_SELF);
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }

    /**
     * Sends a GET request to the URL and expects JSON with a boolean "err" and a "data" field.
     * "data" is read as a string and parsed again to get "url". On success the URL is saved to
     * preferences and a download job is scheduled. Every outcome ends with SUBSYS_STOP_SELF, so
     * this start does not wait for the download.
     */
    private void queryRequestDownloadSubsysImage() {
        // Starts as true so that a missing or failed response is treated as an error.
        boolean CLOUD_ERROR_CODE = true;
        String response  = null;
        String str = null;
        JSONObject object;
        String url = subsysDownloadRequestURL();
        Log.d(TAG, "queryRequestDownloadSubsysImage url : " + url);

        // An empty URL, meaning the product is unmapped, skips the request entirely and leaves
        // response null.
        if (!TextUtils.isEmpty(url)) {
            try {
                response = HttpsUtils.httpsGet(url,
                        Utils.generateHeader());
            } catch (Exception e) {
                Log.e(TAG, "queryRequestDownloadSubsysImage response Exception e:" + e.getMessage());
            }
        }

        if (response != null) {
            str = response;
            Log.d(TAG, "queryRequestDownloadSubsysImage response succeed str:" + str);
            try {
                object = new JSONObject(str);
                // getBoolean throws JSONException if "err" is missing. The catch below logs it,
                // and the service then stops.
                CLOUD_ERROR_CODE = object.getBoolean("err");
                if (CLOUD_ERROR_CODE == false) {
                    JSONObject Data = new JSONObject(object.getString("data"));
                    String DownloadURL = Data.getString("url");

                    PreferenceUtils.setStringValue(this, "systemdoctor_subsys_upload_profile", "download_image_url", DownloadURL);

                    // Schedules the SUBSYS_DOWNLOAD_JOBID job to fire after 5 * 60 * 1000 = 300000
                    // ms.
                    KloJobScheduleService.setScheduleTrigger(this,
                            5 * 60 * 1000L, KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID);
                } else {
                    Log.d(TAG, "queryRequestDownloadSubsysImage return Download Image URL ERROR");
                }
            } catch (JSONException e) {
                Log.e(TAG, "queryRequestDownloadSubsysImage JSONException e:" + e.getMessage());
            } catch (IndexOutOfBoundsException e) {
                Log.e(TAG, "queryRequestDownloadSubsysImage IndexOutOfBoundsException e:" + e.getMessage());
            }
        } else {
            Log.i(TAG, "queryRequestDownloadSubsysImage response query failed");
        }

        sendMessages(SUBSYS_STOP_SELF);
    }

    /**
     * Reads the URL saved by queryRequestDownloadSubsysImage and returns early if none is stored.
     * It enqueues a Wi-Fi-only, non-metered, hidden download, then saves the id, directory and
     * file name that onDownloadCompleted and queryUnzipAndFlashSubsysImage read later. It posts no
     * stop message; the flow continues when DownloadReceiver sees the completion broadcast.
     */
    private void queryDownloadAndFlashSubsysImage() {
        Log.d(TAG, "queryDownloadAndFlashSubsysImage start download image");
        String sUrl = PreferenceUtils.getStringValue(this, "systemdoctor_subsys_upload_profile", "download_image_url", "");
        if (TextUtils.isEmpty(sUrl)) return;
        Uri uri = Uri.parse(sUrl);
        long id;
        String fileName = null;
        File filePath = null;

        fileName = uri.getLastPathSegment();
        // This is the same app-specific directory that setDestinationInExternalFilesDir writes
        // into, so the stored path plus the stored name point at the downloaded file.
        filePath = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (!filePath.exists()) {
            filePath.mkdirs();
        }

        try {
            DownloadManager downloadManager = (DownloadManager) SubsysServerService.this.getSystemService(DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setAllowedOverMetered(false);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setVisibleInDownloadsUi(false);

            request.setDestinationInExternalFilesDir(SubsysServerService.this,
                    Environment.DIRECTORY_DOWNLOADS, fileName);
            // The id returned by enqueue is what the completion broadcast carries back, and it is
            // matched in onDownloadCompleted.
            id = downloadManager.enqueue(request);

            PreferenceUtils.setLongValue(this, "systemdoctor_subsys_upload_profile",
                    "download_image_id", id);
            PreferenceUtils.setStringValue(this, "systemdoctor_subsys_upload_profile",
                    "download_image_path", filePath.toString());
            PreferenceUtils.setStringValue(this, "systemdoctor_subsys_upload_profile",
                    "download_image_name", fileName);

            Log.d(TAG, "queryDownloadAndFlashSubsysImage download start: url = " + uri
                    + ", id = " + id);
        } catch (NullPointerException e) {
            Log.e(TAG, "queryDownloadAndFlashSubsysImage NullPointerException e:" + e.getMessage());
        }
    }

    /**
     * Unzips the downloaded file into a "klo" folder and renames the signed AP and MSA images. It
     * then requires both images to contain the reversed serial and their MD5 values to match the
     * meta file. Only when every check passes does it flash the AP and MSA partitions, delete the
     * extracted files, set warm_reset and record mipush_flashed as "true". The caller posts
     * SUBSYS_STOP_SELF after this returns, whether it returned early, failed or succeeded.
     */
    private void queryUnzipAndFlashSubsysImage() {
        Log.d(TAG, "queryUnzipAndFlashSubsysImage flash subsys image");

        try {
            String filePath = PreferenceUtils.getStringValue(this, "systemdoctor_subsys_upload_profile",
                    "download_image_path", "");
            String fileName = PreferenceUtils.getStringValue(this, "systemdoctor_subsys_upload_profile",
                    "download_image_name", "");

            File file = new File(filePath + File.separator + fileName);
            String zipOutPath = Utils.getSubsysImageDownloadPath() + File.separator + "klo";
            File zipout = new File(zipOutPath);

            // Continues only for an existing regular file whose name ends in ".zip". The
            // extraction folder is created on demand.
            if (file.exists() && file.isFile()) {
                if (file.getName().endsWith(".zip")) {
                    if (!zipout.exists()) {
                        zipout.mkdirs();
                    }
                } else {
                    Log.e(TAG, "queryUnzipAndFlashSubsysImage The File is not a ZIP File");
                    return;
                }
            } else {
                Log.e(TAG, "queryUnzipAndFlashSubsysImage The File is not Exist OR is not a File");
                return;
            }

            Utils.UnZipFolder(file.toString(), zipOutPath, true);
            File[] fileList = zipout.listFiles();
            boolean containCPUId = true;
            String String_AP_MD5 = "";
            String String_MSA_MD5 = "";
            String String_AP_MD5_META = "";
            String String_MSA_MD5_META = "";
            int i = 0;

            // Renames the signed images to the short names AP.mbn and MSA.mbn, which the checks
            // and the flash commands below expect.
            for (i = 0; i < fileList.length; i++) {
                if (fileList[i].getName().equalsIgnoreCase("dp_AP_signed.mbn")) {
                    String SubsysString = "mv " + zipOutPath + File.separator +
                                          "dp_AP_signed.mbn" + " " +
                                          zipOutPath + File.separator +
                                          "AP.mbn";
                    // Runtime.exec starts the mv process and returns without waiting for it to
                    // finish.
                    Runtime.getRuntime().exec(SubsysString);
                }

                if (fileList[i].getName().equalsIgnoreCase("dp_MSA_signed.mbn")) {
                    String SubsysString = "mv " + zipOutPath + File.separator +
                                          "dp_MSA_signed.mbn" + " " +
                                          zipOutPath + File.separator +
                                          "MSA.mbn";
                    Runtime.getRuntime().exec(SubsysString);
                }
            }

            // need to wait
            try {
                // This pause gives the asynchronous mv processes time to finish. The directory is
                // listed again afterwards, so the renamed files are found by their new names.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

            fileList = zipout.listFiles();
            // Each image's full hex dump is searched for this id. If either image lacks it,
            // containCPUId becomes false and the loop breaks, so later entries, possibly including
            // meta, are never read and the final check fails.
            String cpuid = Utils.getReversedSerialNo();
            for (i = 0; i < fileList.length; i++) {
                if (fileList[i].getName().equalsIgnoreCase("AP.mbn") ||
                    fileList[i].getName().equalsIgnoreCase("MSA.mbn")) {
                    byte[] bytes = FileUtil.getFileBytes(fileList[i].toString());
                    // An unreadable image ends the method here without flashing. The stop still
                    // happens because the handler posts SUBSYS_STOP_SELF after this call.
                    if (bytes == null) { //read out failed
                        Log.i(TAG, "read out file: " + fileList[i].toString() + "nothing");
                        return;
                    } else {
                        String byte_str = FileUtil.byte2Hex(bytes);

                        if (BootReceiver.DEBUG) {
                            Log.d(TAG, "original bytes: " + byte_str);
                            FileUtil.writeByteArrayToFile(bytes, "/data/data/com.xiaomi.systemdoctor/files/cpuid_info");
                        }

                        if (byte_str.indexOf(cpuid) == -1) {
                            containCPUId = false;
                            Log.i(TAG, "containCPUId is false, break");
                            break;
                        }
                    }
                }

                if (fileList[i].getName().equalsIgnoreCase("AP.mbn")) {
                    // Keeps hex characters 8 to 23 of the MD5. For example,
                    // "0123456789abcdef0123456789abcdef" becomes "89abcdef01234567". The check
                    // below passes when the meta value is a suffix of these 16 characters.
                    String_AP_MD5 = Utils.fileMD5(fileList[i]);
                    String_AP_MD5 = String_AP_MD5.substring(8, 24);
                }

                if (fileList[i].getName().equalsIgnoreCase("MSA.mbn")) {
                    String_MSA_MD5 = Utils.fileMD5(fileList[i]);
                    String_MSA_MD5 = String_MSA_MD5.substring(8, 24);
                }

                if (fileList[i].getName().equalsIgnoreCase("meta")) {
                    // The meta JSON must contain "files" and "md5s" arrays of exactly two entries
                    // each. The MD5 at the same index as "dp_AP_signed.mbn" belongs to AP and the
                    // other one to MSA. If neither entry names that file, both META strings stay
                    // empty and the check fails.
                    String str = Utils.getFileContent(zipOutPath + File.separator + "meta");
                    JSONObject object = new JSONObject(str);
                    JSONArray jArrayFiles = object.getJSONArray("files");
                    JSONArray jArrayMD5s = object.getJSONArray("md5s");
                    if (jArrayFiles != null && jArrayMD5s != null) {
                        if (jArrayFiles.length() != 2 || jArrayMD5s.length() != 2) {
                            Log.e(TAG, "queryUnzipAndFlashSubsysImage Files OR MD5 length Error!");
                            return;
                        }

                        if (jArrayFiles.getString(0).equalsIgnoreCase("dp_AP_signed.mbn")) {
                            String_AP_MD5_META = jArrayMD5s.getString(0);
                            String_MSA_MD5_META = jArrayMD5s.getString(1);
                        } else if (jArrayFiles.getString(1).equalsIgnoreCase("dp_AP_signed.mbn")) {
                            String_AP_MD5_META = jArrayMD5s.getString(1);
                            String_MSA_MD5_META = jArrayMD5s.getString(0);
                        }
                    }
                }
            }

            Log.d(TAG, "MD5 : " + String_AP_MD5 + "   " + String_AP_MD5_META + "  " +
                  String_MSA_MD5 + "   " + String_MSA_MD5_META);

            // check CPU id and the AP / MSA MD5s
            if (containCPUId &&
                !TextUtils.isEmpty(String_AP_MD5) && !TextUtils.isEmpty(String_AP_MD5_META) &&
                String_AP_MD5.endsWith(String_AP_MD5_META) &&
                !TextUtils.isEmpty(String_MSA_MD5) && !TextUtils.isEmpty(String_MSA_MD5_META) &&
                String_MSA_MD5.endsWith(String_MSA_MD5_META)) {
                // The native proxy is called with a command, a verb, the source image and the
                // target partition. AP is written to apdp first, then MSA to msadp after a
                // 2-second pause.
                OctVmNativeProxy.sudebug_command_execute(new String[] {
                            "debug_policy",
                            "flash",
                            zipOutPath + File.separator + "AP.mbn",
                            "/dev/block/bootdevice/by-name/apdp"
                        });
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }

                OctVmNativeProxy.sudebug_command_execute(new String[] {
                            "debug_policy",
                            "flash",
                            zipOutPath + File.separator + "MSA.mbn",
                            "/dev/block/bootdevice/by-name/msadp"
                        });
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }

                // fileList here is the second listing, so this deletes every extracted entry,
                // including meta and both renamed images.
                for (File fdelete : fileList) {
                    Log.d(TAG, "delete file:" + fdelete);
                    fdelete.delete();
                }

                // set warm reset for system reboot
                File destFile = null;
                // warm_reset is written only if this sysfs node exists on the device.
                destFile = new File("/sys/module/msm_poweroff/parameters/warm_reset");

                Log.d(TAG, "debug policy flashed, try to set warm_reset");
                if (destFile.exists()) {
                    OctVmNativeProxy.sudebug_command_execute(new String[] {
                        "debug_policy",
                        "wsysfs",
                        "1",
                        "/sys/module/msm_poweroff/parameters/warm_reset" });
                }

                // The MIPUSH handlers read this flag: a push flash proceeds only while it is
                // "false", and a push clean proceeds only while it is "true".
                PreferenceUtils.setStringValue(this, "systemdoctor_subsys_upload_profile",
                    "mipush_flashed", "true");
            } else {
                Log.e(TAG, "queryUnzipAndFlashSubsysImage MD5 match Failed!!!");
                sendMessages(SUBSYS_STOP_SELF);
                return;
            }
        } catch (Exception e) {
            // Any exception, such as a JSON error, an out-of-range substring or an IO failure, is
            // only logged, and no partition is written after the failing step.
            Log.e(TAG, "queryUnzipAndFlashSubsysImage Exception e:" + e.getMessage());
        }
    }

    /**
     * Requires the original report directory to exist and be non-empty. It zips all files whose
     * names contain keyPattern into the draft directory and moves the zip to the outbox. After a
     * 1-second wait, it either starts the upload on Wi-Fi or schedules it for later. Every branch
     * ends by posting either SUBSYS_UPLOAD_REPORT or SUBSYS_STOP_SELF.
     */
    private void queryWhetherZipAndScheduleUpload(Bundle bundle) {
        boolean isWifi = false;

        if (!Utils.isDirectory(Utils.getSubsysReportOriginalPath())
                || Utils.isDirectoryEmpty(Utils.getSubsysReportOriginalPath())) {
            Log.d(TAG, "The PATH " + Utils.getSubsysReportOriginalPath() + " is not Directory OR is Empty!");
            sendMessages(SUBSYS_STOP_SELF);
            return;
        }

        String time = bundle.getString("keyPattern");
        String type = bundle.getString("type");
        File[] fileLists = new File(Utils.getSubsysReportOriginalPath()).listFiles(new SubsysFilter(time));

        if (fileLists != null && fileLists.length != 0) {
            // Builds the zip name from the text before the pattern, then the pattern, "_" and the
            // type. For example, the file "crash_k42_a.log" with pattern "k42" and type "ssr"
            // gives "crash_k42_ssr". split treats the pattern as a regular expression.
            String desFile = fileLists[0].getName().split(time)[0] + time + "_" + type;
            if (Utils.packToZip(fileLists, Utils.getSubsysReportDraftPath(), desFile, false)) {

                Log.d (TAG, "onHandleIntent packToZip succeed desFile:" + desFile);
                // The zip is looked for under desFile plus ".zip" in the draft directory, and it
                // is moved only if it exists there.
                File file = new File(Utils.getSubsysReportDraftPath() + File.separator + desFile + ".zip");
                if (file.exists()) {
                    Utils.move(Utils.getSubsysReportDraftPath() + File.separator + desFile + ".zip",
                            Utils.getSubsysReportOutboxPath());
                }

                // Wait 1 second
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Log.e(TAG, e.getMessage());
                }

                isWifi = Utils.isWifiConnected(this);
                // Without Wi-Fi, it schedules the upload job 30 * 60 * 1000 = 1800000 ms later,
                // unless one is already scheduled, and then stops.
                if (!isWifi) {
                    Log.d(TAG, "queryWhetherZipAndScheduleUpload is not wifi and set jobschedule");
                    if (!KloJobScheduleService.isExistJobID(this,
                            KloJobScheduleService.SUBSYS_UPLOAD_JOBID)) {
                        KloJobScheduleService.setScheduleTrigger(this,
                                30 * 60 * 1000L, KloJobScheduleService.SUBSYS_UPLOAD_JOBID);
                    }
                    sendMessages(SUBSYS_STOP_SELF);
                } else {
                    // On Wi-Fi, it cancels any pending upload job, since the upload is about to
                    // run now through SUBSYS_UPLOAD_REPORT.
                    if (KloJobScheduleService.isExistJobID(this,
                            KloJobScheduleService.SUBSYS_UPLOAD_JOBID)) {
                        KloJobScheduleService.cancelJobSchedule(this,
                                KloJobScheduleService.SUBSYS_UPLOAD_JOBID);
                    }
                    sendMessages(SUBSYS_UPLOAD_REPORT);
                }
            } else {
                Log.i(TAG, "onHandleIntent packToZip fail desFile:" + desFile);
                sendMessages(SUBSYS_STOP_SELF);
            }
        } else {
            sendMessages(SUBSYS_STOP_SELF);
        }
    }

    /**
     * Returns silently if the outbox is missing or empty; the handler posts SUBSYS_STOP_SELF after
     * this call in either case. Files matching FalseZipFileFilter are deleted first. Each
     * remaining file is then handed to FDSSpliceUploadService in its own startService call, with
     * delete_after_upload set, and this service does not wait for the uploads to finish.
     */
    private void queryWhetherUploadSubsysReports() {
        if (!Utils.isDirectory(Utils.getSubsysReportOutboxPath())
                || Utils.isDirectoryEmpty(Utils.getSubsysReportOutboxPath())) {
            return;
        }

        File outbox = new File(Utils.getSubsysReportOutboxPath());

        // before upload, delete the false zip file
        try {
            File[] falseZip = (outbox != null ?
                    outbox.listFiles(new FalseZipFileFilter()) : null);
            if (falseZip != null && falseZip.length > 0) {
                for (File file : falseZip) {
                    file.delete();
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "queryWhetherZipAndScheduleUpload SecurityException e:" + e.getMessage());
        }

        // The outbox is listed again after the purge, so the deleted ".zipNNN" files are not
        // handed to the upload service.
        File[] fileList = (outbox != null ? outbox.listFiles() : null);
        if (fileList == null || fileList.length < 1) {
            Log.i(TAG, "queryWhetherUploadSubsysReports no file in " + Utils.getSubsysReportOutboxPath() + ", return");
            return;
        }

        for (File file : fileList) {
            Log.d(TAG, "queryWhetherUploadSubsysReports file:" + file.toString());
            String uploadUrl = Globals.CCC_URL_FDS_SPLICE_UPLOAD_REQUST;
            String filePath = file.toString();
            Intent subsysUploadIntent = new Intent(getApplicationContext(), FDSSpliceUploadService.class);
            subsysUploadIntent.putExtra("upload_file_path", filePath);
            subsysUploadIntent.putExtra("fds_main_url", uploadUrl);
            subsysUploadIntent.putExtra("fds_bucket", "loganalysis");
            subsysUploadIntent.putExtra("fds_object_path",
                    Utils.addFDSObjectPath(this, "subsys",
                            file.getName()));
            subsysUploadIntent.putExtra("delete_after_upload", true);
            startService(subsysUploadIntent);
        }
    }

    /**
     * Dispatches every message code on the handler thread. Steps that continue later, such as the
     * download, post no stop message and leave the service running until a later message arrives.
     */
    class SubsysHanlder extends Handler {
        public SubsysHanlder(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                // Only products in mPlatformMap go on to request the image URL; all others stop
                // immediately.
                case SUBSYS_QUERY_CLOUD_DATA:
                    String device = Build.PRODUCT;
                    if (mPlatformMap.containsKey(device))
                        sendMessages(SUBSYS_REQUEST_URL);// SUBSYS_REQUEST_URL
                    else
                        sendMessages(SUBSYS_STOP_SELF);
                    break;
                case SUBSYS_REQUEST_URL:
                    queryRequestDownloadSubsysImage();
                    break;
                case SUBSYS_HANDLE_REPORT:
                    Bundle bundle = (Bundle) msg.obj;
                    queryWhetherZipAndScheduleUpload(bundle);
                    break;
                case SUBSYS_UPLOAD_REPORT:
                    queryWhetherUploadSubsysReports();
                    // The stop is posted once the upload services are started. It stops only this
                    // service, not FDSSpliceUploadService.
                    sendMessages(SUBSYS_STOP_SELF);
                    break;
                // No stop is posted here, because the service must stay alive for DownloadReceiver
                // to post SUBSYS_FLASH_IMAGE or SUBSYS_STOP_SELF.
                case SUBSYS_DOWMLOAD_IMAGE:
                    queryDownloadAndFlashSubsysImage();
                    break;
                case SUBSYS_FLASH_IMAGE:
                    queryUnzipAndFlashSubsysImage();
                    sendMessages(SUBSYS_STOP_SELF);
                    break;
                // The push flash skips the URL request when mipush_flashed is already "true" or
                // the product is unmapped.
                case SUBSYS_QUERY_CLOUD_MIPUSH_FLASH:
                    String device_push = Build.PRODUCT;
                    if (mPlatformMap.containsKey(device_push)) {
                        if (PreferenceUtils.getStringValue(SubsysServerService.this,
                        "systemdoctor_subsys_upload_profile",
                        "mipush_flashed", "false").equalsIgnoreCase("false")) {
                            sendMessages(SUBSYS_REQUEST_URL);// SUBSYS_REQUEST_URL
                        } else {
                            sendMessages(SUBSYS_STOP_SELF);
                        }
                    } else
                        sendMessages(SUBSYS_STOP_SELF);
                    break;
                // Cleans apdp and then msadp, with a 2-second pause between them, and resets
                // mipush_flashed to "false". This runs only if a flash was recorded, and every
                // outcome stops the service.
                case SUBSYS_QUERY_CLOUD_MIPUSH_CLEAN:
                    String product_push = Build.PRODUCT;
                    if (mPlatformMap.containsKey(product_push)) {
                        if (PreferenceUtils.getStringValue(SubsysServerService.this,
                            "systemdoctor_subsys_upload_profile",
                            "mipush_flashed", "false").equalsIgnoreCase("true")) {
                            OctVmNativeProxy.sudebug_command_execute(new String[] {
                                "debug_policy",
                                "clean",
                                "/dev/block/bootdevice/by-name/apdp"
                            });
                            try {
                                Thread.sleep(2000);
                            } catch (InterruptedException e) {
                                Utils.logE(TAG, e.getMessage());
                            }
                            OctVmNativeProxy.sudebug_command_execute(new String[] {
                                "debug_policy",
                                "clean",
                                "/dev/block/bootdevice/by-name/msadp"
                            });
                            PreferenceUtils.setStringValue(SubsysServerService.this,
                               "systemdoctor_subsys_upload_profile",
                               "mipush_flashed", "false");
                        }
                    }
                    sendMessages(SUBSYS_STOP_SELF);
                    break;
                // stopSelf() with no start id stops the service even if later starts are waiting.
                // onDestroy then quits the looper, which discards any messages still queued.
                case SUBSYS_STOP_SELF:
                    SubsysServerService.this.stopSelf();
                    break;
            }
            super.handleMessage(msg);
        }
    }
}
