/*
 * Collects a bug report on request and hands it to background upload services. onStartCommand
 * passes the intent to a handler on a private thread, but only when the user has allowed uploads.
 * There, initProcess checks the extras, records the report type and its options in fields, and
 * queues the active-upload step. That step dumps a log into the draft directory and zips the
 * drafts, plus type-specific extra files, into a .zip in the outbox. On Wi-Fi it then queues
 * submit, which picks the outbox zips that match the current type and starts an upload service for
 * each. Every step runs as a message on the one handler thread, so fields set by initProcess are
 * read there in queue order, and each path ends by queueing a stop message.
 */
package com.xiaomi.systemdoctor.bugreport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import com.xiaomi.systemdoctor.util.CommonUploadService;
import com.xiaomi.systemdoctor.util.FDSSpliceUploadService;
import com.xiaomi.systemdoctor.util.Globals;
import com.xiaomi.systemdoctor.util.HttpsUtils;
import com.xiaomi.systemdoctor.util.KLODumpLogUtil;
import com.xiaomi.systemdoctor.util.PreferenceUtils;
import com.xiaomi.systemdoctor.util.ReportBasicData;
import com.xiaomi.systemdoctor.util.Utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class BugreportCollectService extends Service {
    private static final String TAG = "SystemDoctor_" + BugreportCollectService.class.getSimpleName();

    /**
     * Result codes of submitOneFeedback and submitFDSUploadService. submitFeedbacks treats
     * E_NETWORK as a file to leave in the outbox and every other value as finished with that file.
     */
    private static final int S_UPLOADED = 0;
    private static final int E_DAMAGE_FILE = 2;
    private static final int E_TOO_LARGE_FILE = 3;
    private static final int E_NETWORK = -1;

    /**
     * Message codes handled by FeedbackHandler; each message runs on the worker thread in the
     * order it was queued.
     */
    private static final int MSG_INIT = 0;
    private static final int MSG_SUBMIT_FEEDBACK = 1;
    private static final int MSG_ACTIVE_UPLOAD_KLO_BUGREPORT = 2;
    private static final int MSG_STOP_SELF = 3;

    /**
     * Request state shared by all instances because it is static: 1 means ready to accept a
     * request, 2 means a request was accepted and work is queued, 3 means the log dump produced no
     * file. Only onCreate sets it back to 1.
     */
    private static int mServiceStatus = 1;
    /**
     * The only action initProcess acts on; any other non-null action makes it queue a stop.
     */
    public final static String UPLOAD_ONE_BUGREPORT = "upload_one_bugreport";

    private FeedbackHandler mHandler;
    /**
     * Kept so onDestroy can quit the worker thread's looper.
     */
    private volatile Looper mServiceLooper;

    /**
     * Filled by initProcess from the intent extras and read later by packFeedback, submit and the
     * upload helpers, always on the worker thread; they hold the values of the latest accepted
     * request.
     */
    private int mTypeID = 0;
    private String mDeviceCountURL = null;
    private String mBugreportVariant = null;
    private boolean mCollectTCPDump = false;
    private int mNightPowerFlag = 0;
    private int mSystemDoctorFlag = 0;
    private long mNightAwakeTimeStamp = 0;
    private String mNightAwakeType = null;
    private boolean mWhetherCreateJira = false;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound and is driven only by start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int ret = Service.START_NOT_STICKY;
        // The do-while(false) lets each check break out to the single return; a null intent or a
        // null action falls back to the base class result without queueing any message.
        do {
            if (intent == null) {
                ret = super.onStartCommand(intent, flags, startId);
                break;
            }
            String action = intent.getAction();
            if (null == action) {
                ret = super.onStartCommand(intent, flags, startId);
                break;
            }
            // Uploading is opt-in. A missing preference reads as false, and then no work is queued
            // but the stop.
            if (PreferenceUtils.getBooleanValue(this,
                    "systemdoctor_privacy_settings",
                    "allow_upload", false)) {
                // The intent travels as the message object so that initProcess and everything
                // after it run on the worker thread, not the main thread.
                sendMsgToTargetWithIntent(MSG_INIT, intent);
            } else {
                Utils.logD(TAG, "KEY_ALLOW_LOG_UPLOAD is false");
                ret = Service.START_NOT_STICKY;
                sendMsgToTarget(MSG_STOP_SELF);
            }
        } while (false);
        return ret;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // One worker thread handles all messages serially, so dumping, packing, submitting and
        // stopping never overlap.
        HandlerThread thread = new HandlerThread("bugreportHandler");
        thread.start();

        mServiceLooper = thread.getLooper();
        mHandler = new FeedbackHandler(thread.getLooper());
        // Resetting the static status lets a fresh instance accept a request even if an earlier
        // instance left it at 2 or 3.
        mServiceStatus = 1;
        Utils.initDirs();
    }

    @Override
    public void onDestroy() {
        Utils.logD(TAG, "onDestroy");
        // Quitting ends the worker thread, and messages still in its queue are dropped.
        mServiceLooper.quit();
        super.onDestroy();
    }

    private void initProcess(Intent intent) {
        Utils.logD(TAG, "initProcess");

        // getAction is non-null here because onStartCommand only queues MSG_INIT for intents with
        // an action.
        if (intent.getAction().equals(UPLOAD_ONE_BUGREPORT)) {
            Utils.logI(TAG, "initProcess upload one klobugreport");
            // While status is 2 or 3 the request is only logged, so a second request cannot start
            // another collection in this instance.
            if (mServiceStatus == 1) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A missing extra reads as 0. IDs below 99 are refused, and returning leaves
                    // status at 1, so the MSG_INIT handler queues the stop.
                    int typeID = bundle.getInt("bugreportTypeID");
                    Utils.logI(TAG, "bugreportTypeID: " + typeID);
                    mTypeID = typeID;
                    if (mTypeID < 99) {
                        return;
                    }
                    // Each known type checks its own extras; any failed check returns with status
                    // still 1, so nothing is collected. IDs of 99 or more that match no branch
                    // skip these checks.
                    if (mTypeID == Globals.TYPE_MISC_BUGREPORT) {
                        mBugreportVariant = bundle.getString("bugreportVariant");
                        mCollectTCPDump = bundle.getBoolean("collectTCPDump");
                        Utils.logI(TAG, "mBugreportVariant: " + mBugreportVariant);
                        if (mBugreportVariant == null || TextUtils.isEmpty(mBugreportVariant)) {
                            Utils.logI(TAG, "mBugreportVariant is null or empty ");
                            return;
                        }
                        // The variant becomes part of the zip name and of the upload folder, so it
                        // must be a single name: for example "logs" passes, while "a/b" fails.
                        if (!isSingleNameElement(mBugreportVariant)) {
                            Utils.logI(TAG, "mBugreportVariant is not valid:" + mBugreportVariant);
                            return;
                        }
                    }else if(mTypeID == Globals.TYPE_NIGHT_POWER_ABNORMAL){
                        // Flag 1 selects night-power reports, 2 network-traffic reports and 3
                        // both, as packFeedback, submit and getFDSQueryURL read it; a missing
                        // extra reads as 0 and is refused.
                        mNightPowerFlag = bundle.getInt("bugreportFlag");
                        if((mNightPowerFlag < 1) || (mNightPowerFlag > 3)){
                            Utils.logI(TAG, "bugreportFlag is not valid:"+mNightPowerFlag);
                            return;
                        }
                    } else if (mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT) {
                        // Only "modem" or "wifi" is accepted. A modem report also needs a positive
                        // timestamp, which SubsysFilter later uses to pick the ramdumps written
                        // within a minute after it.
                        mNightAwakeType = bundle.getString("type");
                        if (!"modem".equals(mNightAwakeType) && !"wifi".equals(mNightAwakeType)) {
                            Utils.logI(TAG, "mNightAwakeType is not valid:"+mNightAwakeType);
                            return;
                        }
                        if (mNightAwakeType.equals("modem")) {
                            mNightAwakeTimeStamp = bundle.getLong("timestamp");
                            if (mNightAwakeTimeStamp <= 0) {
                                Utils.logI(TAG, "timestamp is not valid:"+mNightAwakeTimeStamp);
                                return;
                            }
                        }
                    } else if(mTypeID == Globals.TYPE_SYSTEM_DOCTOR_BUGREPORT){
                        // Only flag 0 is accepted, and a missing extra also reads as 0.
                        mSystemDoctorFlag = bundle.getInt("systemdoctorFlag");
                        Utils.logI(TAG, "systemdoctorFlag is " + mSystemDoctorFlag);
                        if(mSystemDoctorFlag != 0){
                            Utils.logI(TAG, "systemdoctorFlag is not valid:"+mSystemDoctorFlag);
                            return;
                        }
                    }
                    mWhetherCreateJira = bundle.getBoolean("createJira");
                    // Reached only after all checks pass. Setting status 2 before queueing keeps
                    // the MSG_INIT handler from queueing a stop and makes later requests in this
                    // instance be ignored.
                    mServiceStatus = 2;
                    sendMsgToTarget(MSG_ACTIVE_UPLOAD_KLO_BUGREPORT);
                } else {
                    Utils.logI(TAG, "initProcess bundle is null for upload one klobugreport, return");
                }
            } else {
                Utils.logD(TAG, "initProcess UPLOAD_ONE_BUGREPORT mServiceStatus is runnig, don't send msg again");
            }
        } else {
            Utils.logD(TAG, "initProcess action:" + intent.getAction() + " stopself");
            sendMsgToTarget(MSG_STOP_SELF);
        }
    }

    /**
     * Accepts a name only when it contains neither '/' nor the platform separator and File.getName
     * returns it unchanged.
     */
    private static boolean isSingleNameElement(String name) {
        return name.indexOf('/') < 0 && name.indexOf(File.separatorChar) < 0
                && name.equals(new File(name).getName());
    }

    /**
     * Runs on the worker thread after packFeedback. Without Wi-Fi nothing is uploaded and the zips
     * stay in the outbox; both paths end by queueing a stop.
     */
    public void submit() {
        Utils.logI(TAG, "submit");
        ArrayList<String> uploadingList = new ArrayList<String>();

        if (Utils.isWifiConnected(this.getApplicationContext())) {
            File path = new File(Utils.getOutboxPath());

            if (path.exists()) {
                // Night-power flag 1 takes only night-power zips, flag 2 only network-traffic
                // zips, and any other flag takes both. Night subsystem reports take the modem or
                // wifi zips by type, and every other type takes every zip in the outbox. Matching
                // uses the trimmed, lower-cased name.
                FileFilter fileFilter = new FileFilter() {
                    public boolean accept(File file) {
                        boolean accept = false;
                        if(mTypeID == Globals.TYPE_NIGHT_POWER_ABNORMAL){
                            if(mNightPowerFlag == 1){
                                accept = file.getName().trim().toLowerCase().endsWith(".zip") && file.getName().trim().toLowerCase().contains("night_power_abnormal");
                            } else if(mNightPowerFlag == 2){
                                accept = file.getName().trim().toLowerCase().endsWith(".zip") && file.getName().trim().toLowerCase().contains("network_traffic_abnormal");
                            }else{
                                accept = file.getName().trim().toLowerCase().endsWith(".zip") && (file.getName().trim().toLowerCase().contains("night_power_abnormal") || file.getName().trim().toLowerCase().contains("network_traffic_abnormal"));
                            }
                        } else if(mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT){
                            if(mNightAwakeType.equals("modem")) {
                                accept = file.getName().trim().toLowerCase().endsWith(".zip") && file.getName().trim().toLowerCase().contains("night_subsys_awake_modem");
                            }else{
                                accept = file.getName().trim().toLowerCase().endsWith(".zip") && file.getName().trim().toLowerCase().contains("night_subsys_awake_wifi");
                            }

                        }else{
                            accept = file.getName().trim().toLowerCase().endsWith(".zip");
                        }
                        return accept;
                    }
                };
                // listFiles returns null on an I/O error, and then the list stays empty.
                File[] files = path.listFiles(fileFilter);
                if (files != null) {
                    for (File file : files) {
                        if (!uploadingList.contains(file.getAbsoluteFile())) {
                            uploadingList.add(file.getAbsolutePath());
                        }
                    }
                }
            }

            PowerManager powerManager =
                    (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "klorobot");
            // The 300000 ms (five minute) timeout frees the lock even if the uploads hang; the
            // isHeld check below avoids releasing a lock whose timeout already ran out.
            wl.acquire(300000L);

            // The upload-URL query runs inside this call, while the file transfer itself runs in
            // the services started by submitFDSUploadService.
            this.submitFeedbacks(uploadingList);

            if (wl.isHeld()) {
                wl.release();
            }
        } else
            Utils.logD(TAG, "submit WiFi not connect");
        sendMsgToTarget(MSG_STOP_SELF);
    }

    /**
     * Works the list as a queue from its head. A file that returned any code but E_NETWORK goes to
     * removedList, and a later duplicate of it is discarded through Utils.discardFile. A file that
     * failed with E_NETWORK goes to recycleList and later duplicates are skipped, so each path is
     * tried at most once per call. Example: [a, b, a] with a uploaded and b failing submits a,
     * recycles b and discards the second a.
     */
    private void submitFeedbacks(ArrayList<String> uploadingList) {
        Utils.logD(TAG, "submitFeedbacks uploadingList.size:" + uploadingList.size());
        ArrayList<String> removedList = new ArrayList<String>();
        ArrayList<String> recycleList = new ArrayList<String>();

        while (uploadingList.isEmpty() == false) {
            String current = uploadingList.get(0);
            uploadingList.remove(0);
            if (removedList.contains(current)) {
                Utils.logW(TAG, "wiered!! Uploaded file appears again.(" + current + ")");
                Utils.discardFile(current);
                continue;
            }
            if (recycleList.contains(current)) {
                continue;
            }
            int res = submitOneFeedback(current);
            Utils.logD(TAG, "submitFeedbacks res：" + res);
            // E_DAMAGE_FILE (file gone) and S_UPLOADED both count as done with the file; only
            // E_NETWORK is kept back.
            switch (res) {
                case E_NETWORK:
                    Utils.logD(TAG, "submitFeedbacks res == E_NETWORK current:" + current);
                    recycleList.add(current);
                    break;
                default:
                    removedList.add(current);
                    break;
            }
        }
    }

    /**
     * Returns E_DAMAGE_FILE when the file no longer exists. Night subsystem reports skip the query
     * and go straight to submitFDSUploadService with a null response. Other types first GET an
     * upload URL from the server and pass the response on; an exception or a null response leaves
     * E_NETWORK.
     */
    private int submitOneFeedback(String path) {
        Utils.logD(TAG, "submitOneFeedback path：" + path);
        int ret = E_NETWORK;
        File file = new File(path);

        if (file.exists() == false) {
            ret = E_DAMAGE_FILE;
        } else {
            Utils.logD(TAG, "upload bugreport to FDS server: " + file.toString());
            String ret_str = null;
            if (mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT) {
                ret = submitFDSUploadService(ret_str, file);
            } else {
                try {
                    // The query URL comes from the report type and the file name; the header from
                    // Utils.generateHeader is sent with it.
                    String FDSQueryURL = getFDSQueryURL(file);
                    Map<String, String> header = Utils.generateHeader();

                    Utils.logD(TAG, "uploadSubsysReports  URL : " + FDSQueryURL);
                    ret_str = HttpsUtils.httpsGet(FDSQueryURL, header);//query the upload URL
                } catch (Exception e) {
                    Utils.logE(TAG, "submitOneFeedback httpsGet response Exception e:" + e.getMessage());
                    // Returning E_NETWORK here keeps the file in the outbox, because
                    // submitFeedbacks only recycles it.
                    return E_NETWORK;
                }

                if (ret_str != null) {
                    Utils.logD(TAG, "submitOneFeedback response FileUploadUrl");
                    ret = submitFDSUploadService(ret_str, file);
                } else {
                    Utils.logI(TAG, "submitOneFeedback response query failed");
                }
            }
        }
        return ret;
    }

    /**
     * Maps the report type to a folder name that is passed with the file name to
     * Utils.addFDSToken. Night-power reports pick the folder from the file name, so a flag 3 copy
     * lands in the network-traffic folder. Night subsystem reports use addFDSTokenNew. Returns
     * null for an unknown type, and for a night-power file whose name has neither tag.
     */
    private String getFDSQueryURL(File file) {
        String FDSUrl = null;
        switch (mTypeID) {
            case Globals.TYPE_NIGHT_POWER_ABNORMAL:
                if (file.getName().contains("night_power_abnormal")) {
                    FDSUrl = Globals.CCC_URL_SYSTEM_UPDATE_REQUST + Utils.addFDSToken("loganalysis", "nightpowerabnormal", file.getName());
                } else if (file.getName().contains("network_traffic_abnormal")) {
                    FDSUrl = Globals.CCC_URL_SYSTEM_UPDATE_REQUST + Utils.addFDSToken("loganalysis", "networktrafficabnormal", file.getName());
                }
                break;
            case Globals.TYPE_MISC_BUGREPORT:
                // Misc reports use the validated variant as the folder name, which is why
                // initProcess rejects separators in it.
                FDSUrl = Globals.CCC_URL_SYSTEM_UPDATE_REQUST + Utils.addFDSToken("loganalysis", mBugreportVariant, file.getName());
                break;
            case Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT:
                FDSUrl = Globals.CCC_URL_SYSTEM_UPDATE_REQUST + Utils.addFDSTokenNew("loganalysis", "nightsubsysawake", file.getName());
                break;
            case Globals.TYPE_SYSTEM_DOCTOR_BUGREPORT:
                FDSUrl = Globals.CCC_URL_SYSTEM_UPDATE_REQUST + Utils.addFDSToken("loganalysis", "systemdoctor", file.getName());
                break;
            default:
                FDSUrl = null;
                Utils.logI(TAG, "bad Report type !!!");
                break;
        }
        return FDSUrl;
    }

    /**
     * Same steps as submitOneFeedback, but without the check that the file exists.
     */
    private int submitOneFeedbackToFDS(String path) {
        int ret = E_NETWORK;
        File file = new File(path);


        Utils.logD(TAG, "upload bugreport to FDS server: " + file.toString());
        String ret_str = null;
        if (mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT) {
            ret = submitFDSUploadService(ret_str, file);
        } else {
            try {
                String FDSQueryURL = getFDSQueryURL(file);
                Map<String, String> header = Utils.generateHeader();

                Utils.logD(TAG, "uploadSubsysReports  URL : " + FDSQueryURL);
                ret_str = HttpsUtils.httpsGet(FDSQueryURL, header);//query the upload URL
            } catch (Exception e) {
                Utils.logE(TAG, "submitOneFeedback httpsGet response Exception e:" + e.getMessage());
                return E_NETWORK;
            }

            if (ret_str != null) {
                Utils.logD(TAG, "submitOneFeedback response FileUploadUrl");
                ret = submitFDSUploadService(ret_str, file);
            } else {
                Utils.logI(TAG, "submitOneFeedback response query failed");
            }
        }
        return ret;
    }

    /**
     * Hands one file to an upload service and returns S_UPLOADED once that service is started, not
     * when the transfer ends. Night subsystem reports go to FDSSpliceUploadService with bucket and
     * object path, and ret_str is ignored. Other types parse ret_str as JSON, take the upload URL
     * from its "data" field and start CommonUploadService with a PUT. Both ask for the file to be
     * deleted after upload.
     */
    public int submitFDSUploadService(String ret_str, File file) {
        int ret = E_NETWORK;
        String FDSUploadUrl = null;
        try {
            if (mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT) {
                Intent fdsWakeupUploadIntent = new Intent(getApplicationContext(), FDSSpliceUploadService.class);
                fdsWakeupUploadIntent.putExtra("upload_file_path", file.toString());
                fdsWakeupUploadIntent.putExtra("fds_main_url", Globals.CCC_URL_FDS_SPLICE_UPLOAD_REQUST);
                fdsWakeupUploadIntent.putExtra("fds_bucket", "loganalysis");
                fdsWakeupUploadIntent.putExtra("fds_object_path", Utils.addFDSObjectPathForNSA("nightsubsysawake",mNightAwakeType));
                fdsWakeupUploadIntent.putExtra("delete_after_upload", true);
                startService(fdsWakeupUploadIntent);
            }else {
                JSONObject responseJson = new JSONObject(ret_str);
                // getString throws JSONException when "data" is absent, so ret stays E_NETWORK and
                // the file stays in the outbox.
                FDSUploadUrl = responseJson.getString("data");
                Utils.logD(TAG, "submitOneFeedback URL : " + FDSUploadUrl);

                String uploadFileName = file.toString();
                Intent fdsBugreportUploadIntent = new Intent(getApplicationContext(), CommonUploadService.class);
                fdsBugreportUploadIntent.putExtra("upload_file_path", uploadFileName);
                fdsBugreportUploadIntent.putExtra("common_upload_url", FDSUploadUrl);
                fdsBugreportUploadIntent.putExtra("common_upload_method", "put");
                fdsBugreportUploadIntent.putExtra("delete_after_upload", true);
                startService(fdsBugreportUploadIntent);
                // Runs synchronously on the worker thread only when the request set createJira;
                // failures are caught inside createJira, so they never change the returned code.
                if (mWhetherCreateJira == true) {
                    createJira(FDSUploadUrl);
                }
            }
            ret = S_UPLOADED;
        } catch (JSONException e) {
            Utils.logE(TAG, "submitOneFeedback JSONException e:" + e.getMessage());
        } catch (Exception e) {
            Utils.logE(TAG, "uploadMiniDump Exception e:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Posts a feedback entry built from ReportBasicData plus fixed app fields. If the server
     * answers, it posts a second request that links the returned feedbackId to the uploaded file's
     * path. Every error is only logged.
     */
    private void createJira(String FDSUploadUrl){
        Utils.logD(TAG, "createJira");
        try {
            JSONObject param = ReportBasicData.writeToJson(this.getApplicationContext(),1000,Globals.IS_TEST_FEEDBACK);
            String date = Utils.formatDateStringForFeedback(System.currentTimeMillis()).trim();
            String data = null;
            // Night subsystem reports never reach this switch, because their upload path does not
            // call createJira; only an unexpected type leaves data null.
            switch (mTypeID) {
                case Globals.TYPE_NIGHT_POWER_ABNORMAL:
                    data = "\u591c\u95f4\u8017\u7535\u5f02\u5e38" + "-" + date;
                    break;
                case Globals.TYPE_MISC_BUGREPORT:
                    data = "\u706d\u5c4f\u9ad8\u6e29\u5f02\u5e38" + "-" + date;
                    break;
                case Globals.TYPE_SYSTEM_DOCTOR_BUGREPORT:
                    data = "\u7cfb\u7edf\u533b\u751f\u53cd\u9988" + "-" + date;
                    break;
                default:
                    data = null;
                    Utils.logI(TAG, "bad Report type !!!");
                    break;
            }

            param.put("content", data);
            param.put("problemTypeNumString", "systemapp");
            param.put("appId", 2);
            param.put("timestamp", date);
            param.put("problemType", "13");
            // The title joins the device model, the device name and the content text, each in
            // brackets.
            param.put("forumTitle", "[" + Build.MODEL + "][" + Utils.getDeviceName() + "][" + data + "]");
            param.put("forumLang", "");
            param.put("forumImg", "");
            param.put("problemClass", 1);
            param.put("appName", "\u8017\u7535\u4e0e\u53d1\u70ed");
            param.put("packageName", "com.miui.device.powerconsuming");
            param.put("appVersionName", "");
            param.put("appVersionCode", 0);
            param.put("appServerId", 13);
            param.put("feedbackVersion",1);

            Map<String, String> makeParams = Utils.makePostParams(this.getApplicationContext(), param);
            String response = Utils.communicateWithFeedbackServer(this.getApplicationContext(), makeParams, Globals.FEEDBACK_URL_V2, true);
            if (!TextUtils.isEmpty(response)) {
                Utils.logD(TAG, "createJira with response=" + response);
                JSONObject jsonObject = new JSONObject(response);
                // A response without feedbackId gives 0, which is still sent in the comment
                // request.
                long feedbackId = jsonObject.optLong("feedbackId", 0l);

                JSONObject commentParam = new JSONObject();
                commentParam.put("feedbackId", feedbackId);
                int index1 =  FDSUploadUrl.indexOf("/",10);//find the position of the third "/"
                int index2 =  FDSUploadUrl.indexOf("?",10);
                commentParam.put("logFile","https://cloud-platform.example/#/services/file-store/bucket/loganalysis\n\n" + FDSUploadUrl.substring(index1,index2));

                Map<String, String> postParam = new HashMap<String, String>();
                postParam.put("data",commentParam.toString());

                Utils.logD(TAG, "updateFeedbackForumData:param=" + commentParam.toString());
                String commentParamResponse = Utils.communicateWithFeedbackServer(
                        this.getApplicationContext(), postParam,
                        Globals.FEEDBACK_UPDATE_URL, true);
                if (!TextUtils.isEmpty(commentParamResponse)) {
                    Utils.logD(TAG, "commentParam with response=" + commentParamResponse);
                } else {
                    Utils.logE(TAG, "commentParam Response is empty.");
                }

            } else {
                Utils.logE(TAG, "Response is empty.");
            }

        } catch (Exception e) {
            Utils.logE(TAG, "exception when submit feedback:" + e.getMessage());
        }

    }

    /**
     * Builds one zip in the outbox from the drafts and type-specific files. It writes prefix.tmp
     * first and renames it to prefix.zip only after zipping succeeds, so the .zip filter in submit
     * never picks up a partial archive. Drafts are discarded and the outbox size is checked
     * afterwards, even when packing failed; type 0 does nothing.
     */
    private void packFeedback() {

        Utils.logD(TAG, "packFeedback");
        if (0 != mTypeID) {
            Utils.logD(TAG, "packFeedback mType != = 0");
            String prefix = null;


            if (mTypeID == Globals.TYPE_NIGHT_POWER_ABNORMAL) {
                if (mNightPowerFlag == 2) {
                    // The prefix starts with the current date with spaces turned into dashes, then
                    // a tag that submit and getFDSQueryURL match on; flags 1 and 3 both use the
                    // night-power tag.
                    prefix = Utils.formatDateString(System.currentTimeMillis()).trim().replace(" ", "-") + "-network_traffic_abnormal";
                }else{
                    prefix = Utils.formatDateString(System.currentTimeMillis()).trim().replace(" ", "-") + "-night_power_abnormal";
                }
                prefix = prefix + "-" + Utils.getHashedIMEI();
            } else if (mTypeID == Globals.TYPE_MISC_BUGREPORT) {
                // Misc reports put the hashed id right after the date, with no dash, and the
                // variant last.
                prefix = Utils.formatDateString(System.currentTimeMillis()).trim().replace(" ", "-") + Utils.getHashedIMEI() + "-" + mBugreportVariant;
            } else if (mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT) {
                if (mNightAwakeType.equals("modem")) {
                    prefix = Utils.formatDateString(System.currentTimeMillis()).trim().replace(" ", "-") + "-night_subsys_awake_modem";
                }else {
                    prefix = Utils.formatDateString(System.currentTimeMillis()).trim().replace(" ", "-") + "-night_subsys_awake_wifi";
                }
            } else if (mTypeID == Globals.TYPE_SYSTEM_DOCTOR_BUGREPORT) {
                prefix = Utils.formatDateString(System.currentTimeMillis()).trim().replace(" ", "-") + "-system_doctor_feedback";
            }


            // remove leftover tmp files
            File outboxDir = new File(Utils.getOutboxPath());
            // A leftover .tmp can only come from an earlier pack that stopped before its rename or
            // cleanup, so it is removed before a new one is written.
            if (outboxDir.exists()) {
                if (outboxDir.listFiles() != null) {
                    for (File file : outboxDir.listFiles()) {
                        if (file.getName().trim().toLowerCase().endsWith(".tmp")) {
                            Utils.logI(TAG, "packFeedback delete tmp:" + file);
                            if (false == file.delete()) {
                                Utils.logI(TAG, "packFeedback delete tmp failed");
                            }
                        }
                    }
                }
            }


            File tmpFeedback =
                    new File(Utils.getOutboxPath() + File.separator + prefix + ".tmp");

            File destFeedback =
                    new File(Utils.getOutboxPath() + File.separator + prefix + ".zip");

            try {

                ArrayList<File> fileList = new ArrayList<File>();//ready to compress
                // A missing or unreadable draft directory throws an IOException, which the catch
                // below logs, so no zip is written and finally still removes the tmp file.
                File[] draftFiles = new File(Utils.getDraftPath()).listFiles();

                if (null == draftFiles) {
                    throw new IOException("failed to get draft files!");
                }
                for (File file : draftFiles) {
                    fileList.add(file);
                    Utils.logD(TAG, "packFeedback draftFiles:" + file + ",file.length:" + file.length());
                }

                // The battery file is added for every type whenever it exists.
                File batFile = new File("/persist/subsys/batt_info.bin");
                if (batFile.exists()) {
                    Utils.logD(TAG, "/persist/subsys/batt_info.bin" + "exists");
                    fileList.add(batFile);
                }
                File[] subsysFiles = null;
                if (mTypeID == Globals.TYPE_NIGHT_POWER_ABNORMAL) {
                    //add pcap
                    Utils.logD(TAG, "type is TYPE_NIGHT_POWER_ABNORMAL");
                    File pcapFile0 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap0");
                    File pcapFile1 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap1");
                    if (pcapFile0.exists()) {
                        fileList.add(pcapFile0);
                    }
                    if (pcapFile1.exists()) {
                        fileList.add(pcapFile1);
                    }
                }else if(mTypeID == Globals.TYPE_SYSTEM_DOCTOR_BUGREPORT){
                    Utils.logD(TAG, "type is TYPE_SYSTEM_DOCTOR_BUGREPORT");
                    File pcapFile0 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap0");
                    File pcapFile1 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap1");
                    if (pcapFile0.exists()) {
                        fileList.add(pcapFile0);
                    }
                    if (pcapFile1.exists()) {
                        fileList.add(pcapFile1);
                    }

                } else if (mTypeID == Globals.TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT) {
                    // add subsystem
                    Utils.logD(TAG, "type is TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT");
                    if (mNightAwakeType.equals("modem")) {
                        // Picks ramdumps named for a time from the request timestamp up to one
                        // minute later; they are deleted only after the zip is renamed.
                        subsysFiles = new File(Utils.getSubsysReportOriginalPath()).listFiles(new SubsysFilter(mNightAwakeTimeStamp));
                        if (subsysFiles != null) {
                            Utils.logI(TAG, "packFeedback subsysLists:" + subsysFiles);
                            for (File file : subsysFiles) {
                                fileList.add(file);
                            }//compress subsysFiles
                        }
                    }else if(mNightAwakeType.equals("wifi")){
                        File pcapFile0 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap0");
                        File pcapFile1 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap1");
                        if (pcapFile0.exists()) {
                            fileList.add(pcapFile0);
                        }
                        if (pcapFile1.exists()) {
                            fileList.add(pcapFile1);
                        }

                        // The wlan log directory is first packed into the draft directory as
                        // wlan_log.zip and then added; a missing or empty directory is skipped.
                        File[] files = new File("/sdcard/wlan_logs").listFiles();//wlan logs
                        if ((files != null) && (files.length > 0)) {
                            if (Utils.packToZip(files, Utils.getDraftPath(), "wlan_log", false)) {
                                Utils.logD(TAG, "packFeedback packToZip succeed desFile:" + "wlan_log" + ".zip");
                                File tFile = new File(Utils.getDraftPath() + File.separator + "wlan_log" + ".zip");
                                if (tFile.exists()) {
                                    fileList.add(tFile);
                                }
                            } else {
                                Utils.logI(TAG, "packFeedback packToZip fail desFile:" + "wlan_log" + ".zip");
                            }
                        }
                    }
                }else if (mTypeID == Globals.TYPE_MISC_BUGREPORT) {
                    // Misc reports add the capture and diagnose files only when collectTCPDump was
                    // set. The diagnose log is added only if the draft listing has not already
                    // added that same path, since File equality compares paths.
                    if (mCollectTCPDump) {
                        Utils.logD(TAG, "type is TYPE_MISC_BUGREPORT");
                        File pcapFile0 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap0");
                        File pcapFile1 = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap1");
                        File diagnoseFile = new File("/data/data/com.xiaomi.systemdoctor/cache/draft/power_diagnose_result.log");
                        if (pcapFile0.exists()) {
                            fileList.add(pcapFile0);
                        }
                        if (pcapFile1.exists()) {
                            fileList.add(pcapFile1);
                        }
                        if (diagnoseFile.exists() && !fileList.contains(diagnoseFile)) {
                            fileList.add(diagnoseFile);
                        }
                    }
                }

                Utils.logI(TAG, "packFeedback end TYPE_NIGHT_POWER_ABNORMAL " + fileList.size() + tmpFeedback.length());
                // If the rename below fails, the IOException skips the ramdump deletion and the
                // flag 3 copy, and finally removes the tmp file.
                Utils.zipFiles(fileList, tmpFeedback);
                Utils.logI(TAG, "packFeedback zipFiles tempFile.length():" + tmpFeedback.length());
                if (!tmpFeedback.renameTo(destFeedback)) {
                    throw new IOException("failed to rename temporary file!");
                }

                if (subsysFiles != null) {
                    for (File file : subsysFiles) {
                        file.delete();
                    }
                }

                // flag 3 covers both types: also file the report as network_traffic_abnormal
                if ((mTypeID == Globals.TYPE_NIGHT_POWER_ABNORMAL) && (mNightPowerFlag == 3)) {
                    Utils.logD(TAG, "packFeedback copy night_power_abnormal to network_traffic_abnormal");
                    // For example, a prefix "<date>-night_power_abnormal-<id>" gives
                    // "<date>-network_traffic_abnormal-<id>.zip" beside the original, so both
                    // filters in submit see the report.
                    String reportName = prefix.replace("night_power_abnormal", "network_traffic_abnormal");
                    String reportNamePath = Utils.getOutboxPath() + File.separator + reportName + ".zip";
                    File destReportFile = new File(reportNamePath);
                    Utils.copyFile(destFeedback, destReportFile);
                }
            } catch (IOException e) {
                Utils.logD(TAG, "packFeedback catch IOException msg:" + e.getMessage());
            } finally {
                // Removes the tmp file after a failure; after a successful rename nothing exists
                // at this path any more.
                tmpFeedback.delete();
            }

            // Runs whether or not packing succeeded, so draft files from a failed pack are dropped
            // as well.
            Utils.discardDraft();
            Utils.checkOutboxSize();
        }
    }

    /**
     * Asks KLODumpLogUtil to write a log named with the current milliseconds into the draft
     * directory, holding a wake lock with a five-minute timeout. If no file exists afterwards,
     * status becomes 3, so activeUploadKLOBugreport skips packing.
     */
    private void dumpLogs() {

        Utils.logD(TAG, "dumpLogs");
        String fileName = "bugreport_" + System.currentTimeMillis() + ".log";
        PowerManager powerManager =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "klorobot");
        wl.acquire(300000L);
        String localTempFileStr = Utils.getDraftPath() + File.separator + fileName;
        KLODumpLogUtil.dumpLog(localTempFileStr, fileName);
        File localTempFile = new File(localTempFileStr);
        if (false == localTempFile.exists()) {
            Utils.logD(TAG, "dumpLogs  Can not find " + localTempFile + " stopself");
            mServiceStatus  = 3;
        }
        if (wl.isHeld()) {
            wl.release();
        }
    }

    /**
     * Dispatches the service's messages on the worker thread; codes it does not know are ignored.
     */
    class FeedbackHandler extends Handler {
        public FeedbackHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Utils.logD(TAG, "handleMessage");
            switch (msg.what) {
                case MSG_INIT:
                    initProcess((Intent) msg.obj);
                    // A refused request leaves status 1 and queues no work, so the service stops.
                    if (mServiceStatus == 1) {
                        sendMsgToTarget(MSG_STOP_SELF);
                    }
                    break;
                case MSG_SUBMIT_FEEDBACK:
                    submit();
                    break;
                case MSG_ACTIVE_UPLOAD_KLO_BUGREPORT:
                    activeUploadKLOBugreport();
                    break;
                case MSG_STOP_SELF:
                    Utils.logD(TAG, "handleMessage stopSelf");
                    stopSelf();
                    break;
            }
        }
    }

    /**
     * Appends to the worker queue. When called from a handler method, the new message runs only
     * after the current one returns; from onStartCommand it relies on mHandler having been created
     * in onCreate.
     */
    void sendMsgToTarget(int msgNum) {
        Message message = mHandler.obtainMessage(msgNum);
        message.sendToTarget();
    }

    void sendMsgToTargetWithIntent(int msgNum, Intent intent) {
        Message message = mHandler.obtainMessage(msgNum);
        message.obj = intent;
        message.sendToTarget();
    }

    /**
     * Order is dump, then pack unless the dump failed, then submit on Wi-Fi. Submit is queued
     * before the stop, so it runs first, and both run only after this method returns. With status
     * 3 packing is skipped, but the Wi-Fi branch still runs, so submit can upload zips already in
     * the outbox.
     */
    private void activeUploadKLOBugreport(){
        dumpLogs();
        if (mServiceStatus == 3) {
            sendMsgToTarget(MSG_STOP_SELF);
        } else {
            packFeedback();
        }

        if (!Utils.isWifiConnected(getApplicationContext())) {
            Utils.logI(TAG, "activeUploadKLOBugreport not wifi return");
            sendMsgToTarget(MSG_STOP_SELF);
        } else {
            sendMsgToTarget(MSG_SUBMIT_FEEDBACK);
            sendMsgToTarget(MSG_STOP_SELF);
        }
    }

    /**
     * Accepts ramdump files whose names carry a time from the given timestamp up to 60 seconds
     * after it.
     */
    class SubsysFilter implements FilenameFilter {
        long timestamp = 0;

        public SubsysFilter(long timestamp) {
            this.timestamp = timestamp;
        }

        public boolean accept(File dir, String fileName) {
            try {

                // Group 1 takes the text between "ramdump_" and the time, and group 2 the time
                // itself; ^ anchors the match at the start of the name.
                String regx = "^ramdump_(.+?)_(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})";
                Pattern p = Pattern.compile(regx);
                Matcher m = p.matcher(fileName);
                if (m.find()) {
                    String timestamp = m.group(2);
                    // Parsed in the default time zone. Example: a name time equal to the timestamp
                    // plus 30000 ms or plus 60000 ms is accepted, while plus 60001 ms or any
                    // earlier time is rejected.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
                    Date d = formatter.parse(timestamp);
                    long timestampMills = d.getTime();
                    // this.timestamp is needed because the local string named timestamp hides the
                    // field.
                    if (timestampMills >= this.timestamp && (timestampMills - this.timestamp) <= 60 * 1000) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // A name that fails to parse is rejected instead of ending the directory listing.
                Utils.logE(TAG, "SubsysFilter Exception e:" + e.getMessage());
            }
            return false;
        }
    }
}
