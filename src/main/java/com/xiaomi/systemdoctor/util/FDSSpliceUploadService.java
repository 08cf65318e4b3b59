/*
 * Uploads one local file to a remote object store in slices of at most 5 MB, using an init,
 * per-part and complete protocol, and aborts the upload if any step fails. onStartCommand queues
 * each Intent on a single background HandlerThread after a 5 second delay, so uploads run one at a
 * time and off the main thread. onHandleIntent checks Wi-Fi, builds a KeyInfo, holds a partial
 * wake lock, gets an upload id, then calls splitAndUploadToFDS and finishUploadToFDS, or
 * cancelUploadToFDS on failure. doPut fills mPartNumEtag and mPartNumSize, which finishUploadToFDS
 * reads back, and the three collections are reset for every job. Slice files are always deleted
 * afterwards, and the service stops itself once no queued upload remains.
 */
package com.xiaomi.systemdoctor.util;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FDSSpliceUploadService extends Service {
    private static final String TAG = "SystemDoctor_" + FDSSpliceUploadService.class.getSimpleName();
    /**
     * Every network step (get id, get part URL, PUT, complete) is tried at most this many times.
     */
    private static final int MAX_REDO_TIMES = 3;
    /**
     * Pause in milliseconds after a failed attempt; it is also taken after the final failed
     * attempt, so three failures cost about 15 seconds per step.
     */
    private static final int REDO_SLEEP_TIME = 5 * 1000;
    // Maximum size per slice, in bytes which unit is 5MB
    private static final int MAX_SIZE_PER_SLICE = 5 * 1024 * 1024;
    /**
     * These reqType values go into the query string; REQUEST_TYPE_COMPLETE is instead placed in
     * the JSON body of the completion POST.
     */
    private static final String REQUEST_TYPE_GET_URL = "getUploadSegmentURL";
    private static final String REQUEST_TYPE_INIT = "uploadInit";
    private static final String REQUEST_TYPE_ABORT = "uploadAbort";
    private static final String REQUEST_TYPE_COMPLETE = "completeSegmentUpload";
    /**
     * finishUploadToFDS counts a POST as successful only when the response text contains this
     * phrase.
     */
    private static final String COMPLETE_SUCCESS_MESSAGE = "upload complete success";
    /**
     * Used by doPut for both the connect timeout and the socket read timeout, in milliseconds.
     */
    private static final int TIME_OUT = 60 * 1000;

    /**
     * Maps the 1-based part number to the etag the server returned for it; doPut writes it and
     * finishUploadToFDS turns it into result_list.
     */
    private HashMap<Integer, String> mPartNumEtag;
    /**
     * Part number to the size the server confirmed, which doPut has already checked against the
     * slice file's length.
     */
    private HashMap<Integer, Long> mPartNumSize;
    /**
     * Slice file paths in split order; entry i is uploaded as part i + 1 and every entry is
     * deleted when the job ends.
     */
    private ArrayList<String> mSplitFiles;
    /**
     * Volatile because onCreate sets it and onStartCommand and onHandleIntent read it.
     */
    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;
    /**
     * Every queued upload message uses this code, so hasMessages(mMsgWhat) tells whether another
     * upload is still waiting.
     */
    private int mMsgWhat = 1;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.logD(TAG, "onCreate");
        // One looper thread serializes all uploads and keeps blocking HTTP calls and sleeps away
        // from the main thread.
        HandlerThread thread = new HandlerThread("LogUploadHT");
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Each queued message carries the Intent passed to onStartCommand.
            onHandleIntent((Intent)msg.obj);
        }
    }

    /**
     * Builds the base URL plus the token from Utils.addToken, computed with the current UTC
     * seconds. The complete request returns right after the token because its bucket, path and
     * name travel in the POST body. Other types append reqType and the encoded object path, file
     * name and bucket; "/" is kept unencoded in objectPath so the path separators survive.
     */
    private String getRequestUrl(KeyInfo info, String type) {
        StringBuffer ret = new StringBuffer();
        ret.append(info.mURL);
        ret.append(Utils.addToken("FDS_TOKEN_KEY_PLACEHOLDER", "" + Utils.getUTCTimeInSec()));
        if (type.equals(REQUEST_TYPE_COMPLETE)) {
            return ret.toString();
        }
        ret.append("&reqType=");
        ret.append(type);
        ret.append("&objectPath=");
        ret.append(Uri.encode(info.mObjectPath, "/"));
        ret.append("&fileName=");
        ret.append(Uri.encode(info.mFileName));
        ret.append("&bucketName=");
        ret.append(Uri.encode(info.mBucket));
        return ret.toString();
    }

    /**
     * Issues up to three GETs and returns the "data" string of the first response that parses as
     * JSON. It returns null when every attempt fails, and the caller passes that null on to the
     * later steps.
     */
    private String requestUploadIdFromFDS(KeyInfo info) {
        String str = null;
        String uploadId = null;
        String url = getRequestUrl(info, REQUEST_TYPE_INIT);
        Utils.logD(TAG, "requestUploadIdFromFDS url : " + url);
        for(int httpRetRedo = 0; httpRetRedo < MAX_REDO_TIMES; httpRetRedo++) {
            try {
                str = HttpsUtils.httpsGet(url, Utils.generateHeader());
            } catch (Exception e) {
                Utils.logE(TAG, "requestUploadIdFromFDS response Exception e:" + e.getMessage());
            }
            if (str != null) {
                Utils.logD(TAG, "requestUploadIdFromFDS response succeed str:" + str);
                try {
                    JSONObject json = new JSONObject(str);
                    uploadId = json.getString("data");
                    break;
                } catch (JSONException e) {
                    Utils.logE(TAG, "requestUploadIdFromFDS JSONException e:" + e.getMessage());
                } catch (IndexOutOfBoundsException ie) {
                    Utils.logE(TAG, "requestUploadIdFromFDS IndexOutOfBoundsException e:" +
                            ie.getMessage());
                }
            }
            try {
                Thread.sleep(REDO_SLEEP_TIME);
            } catch (InterruptedException e) {
                Utils.logW(TAG, "splitAndUploadToFDS redo:" + (httpRetRedo + 1) + ", Thread.sleep, " +
                        "InterruptedException e:" + e.getMessage());
            }
        }
        Utils.logI(TAG, "requestUploadIdFromFDS uploadId : " + uploadId);
        return uploadId;
    }


    /**
     * Rejects a null file path or a null or empty uploadId at once. It then writes every slice to
     * disk before any upload begins. Each part gets its own signed URL and PUT, and the loop stops
     * at the first part that cannot be uploaded, so later parts are never sent.
     */
    private boolean splitAndUploadToFDS(KeyInfo info, final String uploadId) {
        Utils.logI(TAG, "splitAndUploadToFDS");
        File file = null;
        if (info.mFilePath == null || uploadId == null || TextUtils.isEmpty(uploadId)) {
            return false;
        }
        try {
            file = new File(info.mFilePath);
        } catch (Exception e) {
            Utils.logE(TAG, "splitAndUploadToFDS new File Exception:" + e.getMessage());
        }

        // Ceiling division: 10,485,760 bytes gives exactly 2 slices, while one more byte gives 3.
        long count = 0;
        if (file.length() % MAX_SIZE_PER_SLICE == 0) {
            count = (file.length() / MAX_SIZE_PER_SLICE);
        } else {
            count = (file.length() / MAX_SIZE_PER_SLICE) + 1;
        }
        if(file != null) {
            for (int i = 0; i < count; i++) {
                // Slice i starts at byte i × 5,242,880; only the last slice can be shorter.
                byte[] buffer = doSplit(file.toString(), i * MAX_SIZE_PER_SLICE);
                splitToNewFile(file.toString(), buffer, i);
            }
        }
        Utils.logD(TAG, "split files:" + mSplitFiles);

        String ret = null;
        // The per-part URL request reuses the shared query and adds the upload id; the part number
        // is appended per slice below.
        String url = getRequestUrl(info, REQUEST_TYPE_GET_URL);
        url += "&uploadId=" + uploadId;
        Utils.logD(TAG,"baseUrl:" + url);
        boolean overAllRet = true;
        for (int i = 0; i < mSplitFiles.size(); i++) {
            // Part numbers sent to the server are 1-based, matching the index passed to doPut.
            final String singleUrl = url + "&partNumber=" + (i + 1);
            String uploadUrl = null;
            Utils.logD(TAG, "splitAndUploadToFDS singleUrl : " + singleUrl);
            boolean httpRet = false;
            // Asks up to three times for the URL that this part will be PUT to; the URL is read
            // from the "data" field.
            for(int httpRetRedo = 0; httpRetRedo < MAX_REDO_TIMES; httpRetRedo++) {
                ret = null;
                try {
                    ret = HttpsUtils.httpsGet(singleUrl, Utils.generateHeader());
                } catch (Exception e) {
                    Utils.logE(TAG, "splitAndUploadToFDS response Exception e:" + e.getMessage());
                }
                if (ret != null) {
                    Utils.logD(TAG, "splitAndUploadToFDS response succeed str:" + ret);
                    try {
                        JSONObject json = new JSONObject(ret);
                        uploadUrl = json.getString("data");
                        httpRet = true;
                        break;
                    } catch (JSONException e) {
                        Utils.logE(TAG, "splitAndUploadToFDS JSONException e:" + e.getMessage());
                    } catch (IndexOutOfBoundsException ie) {
                        Utils.logE(TAG, "splitAndUploadToFDS " +
                                "IndexOutOfBoundsException e:" + ie.getMessage());
                    }
                }
                try {
                    Thread.sleep(REDO_SLEEP_TIME);
                } catch (InterruptedException e) {
                    Utils.logW(TAG, "splitAndUploadToFDS redo:" + (httpRetRedo + 1) + ", Thread.sleep, " +
                            "InterruptedException e:" + e.getMessage());
                }
            }

            // If no parseable URL arrived after three tries, the method returns false at once and
            // skips the summary log.
            if(!httpRet) {
                return false;
            }
            Utils.logD(TAG, "splitAndUploadToFDS uploadUrl : " + uploadUrl);
            if(uploadUrl != null && !TextUtils.isEmpty(uploadUrl)) {
                boolean putRet = false;
                // The same slice is PUT again up to three times; doPut records the etag only when
                // it succeeds.
                for(int redo = 0; redo < MAX_REDO_TIMES; redo++) {
                    Utils.logD(TAG, "splitAndUploadToFDS redo:" + redo);
                    putRet = doPut(mSplitFiles.get(i), uploadUrl, i + 1);
                    if(putRet)
                        break;
                    try {
                        Thread.sleep(REDO_SLEEP_TIME);
                    } catch (InterruptedException e) {
                        Utils.logW(TAG, "splitAndUploadToFDS redo:" + (redo + 1) + ", Thread.sleep, " +
                                "InterruptedException e:" + e.getMessage());
                    }
                }
                // One part that fails all retries fails the whole upload; onHandleIntent then
                // sends the abort.
                if(!putRet) {
                    overAllRet = false;
                    break;
                }
            } else {
                overAllRet = false;
                break;
            }
        }
        Utils.logI(TAG, "splitAndUploadToFDS mPartNumEtag=" + mPartNumEtag + "," +
                "mPartNumSize=" + mPartNumSize + ",ret=" + overAllRet);
        return overAllRet;
    }

    /**
     * Sends a single abort GET for the upload id with no retry; the result is only logged and
     * never affects the caller.
     */
    private void cancelUploadToFDS(KeyInfo info, String uploadId) {
        Utils.logI(TAG, "cancelUploadToFDS");
        String url = getRequestUrl(info, REQUEST_TYPE_ABORT);
        url += "&uploadId=" + uploadId;

        String str = null;
        try {
            str = HttpsUtils.httpsGet(url, Utils.generateHeader());
        } catch (Exception e) {
            Utils.logE(TAG, "cancelUploadToFDS response Exception e:" + e.getMessage());
        }
        if (str != null) {
            Utils.logD(TAG, "cancelUploadToFDS response succeed str:" + str);
            try {
                JSONObject json = new JSONObject(str);
                json.getString("data");
            } catch (JSONException e) {
                Utils.logE(TAG, "cancelUploadToFDS JSONException e:" + e.getMessage());
            } catch (IndexOutOfBoundsException ie) {
                Utils.logE(TAG, "cancelUploadToFDS IndexOutOfBoundsException e:" + ie.getMessage());
            }
        }
    }

    /**
     * Posts a JSON body with the bucket, path, name, upload id and one {etag, partNumber,
     * partSize} entry per uploaded part. Entries follow HashMap key iteration order, and partSize
     * is looked up by the same key in mPartNumSize. It returns true only when some response
     * contains COMPLETE_SUCCESS_MESSAGE within three POSTs.
     */
    private boolean finishUploadToFDS(KeyInfo info, String uploadId) {
        boolean ret = false;
        String url = getRequestUrl(info, REQUEST_TYPE_COMPLETE);
        Utils.logI(TAG, "finishUploadToFDS baseUrl:" + url);
        String postData = null;

        try {
            JSONObject json = new JSONObject();
            json.put("reqType", "completeSegmentUpload");
            json.put("bucketName", info.mBucket);
            json.put("objectPath", info.mObjectPath);
            json.put("fileName", info.mFileName);
            json.put("uploadId", uploadId);
            JSONArray jarray = new JSONArray();
            for (Integer key : mPartNumEtag.keySet()) {
                JSONObject jInternalObject = new JSONObject();
                jInternalObject.put("etag", mPartNumEtag.get(key));
                jInternalObject.put("partNumber", key);
                jInternalObject.put("partSize", mPartNumSize.get(key));
                jarray.put(jInternalObject);
            }
            json.put("result_list", jarray);
            postData = json.toString();
        } catch (Exception e) {
            Utils.logE(TAG, "finishUploadToFDS Exception e:" + e.getMessage());
        }
        Utils.logD(TAG, "finishUploadToFDS postData:" + postData);
        for(int redo = 0; redo < MAX_REDO_TIMES; redo++) {
            String response = HttpsUtils.httpsPost(url, postData, Utils.generateHeader());
            Utils.logD(TAG, "finishUploadToFDS response:" + response);
            if (response != null && response.contains(COMPLETE_SUCCESS_MESSAGE)) {
                ret = true;
                break;
            }
            try {
                Thread.sleep(REDO_SLEEP_TIME);
            } catch (InterruptedException e) {
                Utils.logW(TAG, "finishUploadToFDS redo:" + (redo + 1) + ", Thread.sleep, " +
                        "InterruptedException e:" + e.getMessage());
            }
        }

        return ret;
    }

    /**
     * Reads at most one slice of bytes starting at the offset; the buffer length is limited by
     * available(), so the last slice is shorter. On an I/O failure it logs and returns null.
     */
    private byte[] doSplit(String filePath, int offset) {
        File file = new File(filePath);
        byte[] buffer = null;
        try {
            FileInputStream fis = new FileInputStream(file);
            fis.skip(offset);
            int bufferSize = Math.min(fis.available(), MAX_SIZE_PER_SLICE);
            buffer = new byte[bufferSize];
            fis.read(buffer, 0, bufferSize);
            fis.close();
        } catch (FileNotFoundException e) {
            Utils.logW(TAG, "doSplit FileNotFoundException e:" + e.getMessage());
        } catch (IOException e) {
            Utils.logW(TAG, "doSplit IOException e:" + e.getMessage());
        }
        return buffer;
    }

    /**
     * Names slice num with a three-digit suffix: "a.zip" part 2 becomes "a.zip002" and "log.txt"
     * becomes "log.txt.002". The path is added to mSplitFiles only after the bytes are written.
     */
    private void splitToNewFile(String filePath, byte[] buffer, int num) {
        //create output file
        String splitFile = null;
        try {
            if (filePath.endsWith(".zip") || filePath.endsWith(".gz")) {
                splitFile = filePath + String.format("%03d", num);
            } else {
                splitFile = filePath + "." + String.format("%03d", num);
            }
        } catch (Exception e ) {
            Utils.logW(TAG, "splitToNewFile format e:" + e.getMessage());
        }
        File file = new File(splitFile);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Utils.logW(TAG, "splitToNewFile IOException e:" + e.getMessage());
            }
        }
        //write buffer to file
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(file);
            fout.write(buffer);
            fout.close();
            mSplitFiles.add(file.toString());
        } catch (FileNotFoundException e) {
            Utils.logW(TAG, "splitToNewFile FileNotFoundException e:" + e.getMessage());
        } catch (IOException e) {
            Utils.logW(TAG, "splitToNewFile IOException e:" + e.getMessage());
        } finally {
            Utils.closeQuietley(fout);
        }
    }

    /**
     * Runs one whole upload job on the handler thread, taking the file path, base URL, object
     * path, bucket and delete flag from the Intent extras.
     */
    private void onHandleIntent(Intent intent) {
        Utils.logI(TAG, "onHandleIntent");

        if (intent == null) {
            Utils.logI(TAG, "onHandleIntent intent == null. return");
            return;
        }
        if (!Utils.isWifiConnected(this)) {
            Utils.logI(TAG, "onHandleIntent not wifi. return");
            return;
        }
        try{
            // Fresh collections for each job keep parts from an earlier upload out of this job's
            // completion list and cleanup.
            mPartNumEtag = new HashMap<Integer, String>();
            mSplitFiles = new ArrayList<String>();
            mPartNumSize = new HashMap<Integer, Long>();
        } catch (Exception e) {
            Utils.logI (TAG, "onHandleIntent new HashMap exception: " + e.getMessage());
        }

        boolean deleteAfterUpload = intent.getBooleanExtra("delete_after_upload", false);

        KeyInfo keyInfo = new KeyInfo();
        keyInfo.mFilePath = intent.getStringExtra("upload_file_path");
        keyInfo.mURL = intent.getStringExtra("fds_main_url");

        if (TextUtils.isEmpty(keyInfo.mFilePath)) {
            Utils.logI(TAG, "onHandleIntent keyInfo.mFilePath is empty. return");
            return;
        }

        // Size in bytes, which is zero for a missing file, an empty file or an empty directory;
        // such paths are passed to Utils.discardFile and nothing is uploaded.
        keyInfo.mFileSize = (int) FileSizeUtils.getFileOrFolderSize(keyInfo.mFilePath, FileSizeUtils.TYPE_B);
        if(keyInfo.mFileSize <= 0) {
            Utils.logI(TAG, "onHandleIntent keyInfo.mFilePath:" + keyInfo.mFilePath
                    + " is not exists. return");
            Utils.discardFile(keyInfo.mFilePath);
            return;
        }

        keyInfo.mFileName = getFileName(keyInfo.mFilePath);
        keyInfo.mObjectPath = intent.getStringExtra("fds_object_path");
        keyInfo.mBucket = intent.getStringExtra("fds_bucket");

        Utils.logD(TAG, "onHandleIntent keyInfo:" + keyInfo);
        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running through the long sequence of network calls and
        // retry sleeps; it is released after completion or abort.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                "fdsspliceupload");
        wakeLock.acquire();
        String uploadId = requestUploadIdFromFDS(keyInfo);

        // Because of short-circuit evaluation, completion is requested only when every part was
        // uploaded. Any failure aborts using the same upload id, and the source file is deleted
        // only after a successful completion when the caller asked for it.
        if(splitAndUploadToFDS(keyInfo, uploadId) && finishUploadToFDS(keyInfo, uploadId)) {
            if(deleteAfterUpload) {
                (new File(keyInfo.mFilePath)).delete();
            }
        } else {
            cancelUploadToFDS(keyInfo, uploadId);
        }
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        // The slice copies are removed whatever the outcome; the source file itself is handled
        // only by the deleteAfterUpload branch.
        for (int i = 0; i < mSplitFiles.size(); i++) {
            File file = new File(mSplitFiles.get(i));
            file.delete();
        }
        /*
         * If there is no msg in the queue, we stop self.
         */
        if (!mServiceHandler.hasMessages(mMsgWhat)) {
            Utils.logD(TAG, "onHandleIntent stopSelf");
            stopSelf();
        }
    }

    /*
     * return: The return value indicates what semantics the system should use
     * for the service's current started state. It may be one of the constants
     * associated with the START_CONTINUATION_MASK bits.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Utils.logD(TAG, "onStartCommand");
        // Null intents are ignored. Each upload is posted with a 5 second delay under the shared
        // message code, so onHandleIntent can see whether another upload is still queued.
        if (intent != null) {
            Message msg = mServiceHandler.obtainMessage();
            msg.what = mMsgWhat;
            msg.obj  = intent;

            mServiceHandler.sendMessageDelayed(msg, 5 * 1000);
        }
        // After the process is killed, the system does not recreate the service to redeliver
        // anything.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Utils.logI(TAG, "onDestroy");
        // Quitting the looper ends the background thread, and uploads still queued are dropped.
        mServiceLooper.quit();
    }

    /**
     * PUTs one slice file to its signed URL with a final-length header plus the headers from
     * Utils.generateHeader. It succeeds only on 200 or 201 when the JSON body holds an etag and a
     * partSize equal to the local file length. It then stores both under the part number, and any
     * exception yields false.
     */
    private boolean doPut(String filePath, String url, int index) {
        Utils.logI(TAG, "doPut, file:" + filePath);

        HttpPut httpput = new HttpPut(url);
        File myFile = new File(filePath);
        boolean result = false;
        try {
            httpput.setHeader("final-length", String.valueOf(myFile.length()));
            FileEntity entity = new FileEntity(myFile, "");
            httpput.setEntity(entity);

            HttpParams httpParameter = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameter, TIME_OUT);
            HttpConnectionParams.setSoTimeout(httpParameter, TIME_OUT);
            HttpClient client = new DefaultHttpClient(httpParameter);

            Map<String, String> newHeaders = Utils.generateHeader();
            if (newHeaders != null && newHeaders.size() > 0) {
                for (String key : newHeaders.keySet()) {
                    httpput.setHeader(key, newHeaders.get(key));
                }
            }

            HttpResponse response = client.execute(httpput);
            if (response == null) {
                throw new IOException("response is null");
            }
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED
                    && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                Utils.logD(TAG, "doPut response error code:"
                        + response.getStatusLine().getStatusCode());
                throw new IOException(response.getStatusLine().getReasonPhrase());
            }
            String responseString = response.getStatusLine().getReasonPhrase();
            Utils.logD(TAG, "doPut res:" + responseString);
            String jString = EntityUtils.toString(response.getEntity());
            Utils.logD(TAG, "doPut success jString:" + jString);
            JSONObject res = new JSONObject(jString);
            String etag = res.getString("etag");
            long size = res.getLong("partSize");
            // A size mismatch returns false without recording the part, so the caller's retry loop
            // sends the same slice again.
            if(size != myFile.length()) {
                Utils.logI(TAG, "doPut size != myFile.length, return");
                return false;
            }
            mPartNumEtag.put(index, etag);
            mPartNumSize.put(index, size);
            result = true;
        } catch (Exception e) {
            Utils.logE(TAG, e.getMessage());
            result = false;
        }

        return result;
    }

    /**
     * Returns the text after the last "/": "/sdcard/logs/a.zip" gives "a.zip", and a path with no
     * slash is returned whole.
     */
    private String getFileName(String filePath) {
        String[] s = filePath.split("/");
        return s[s.length - 1];
    }

    /**
     * Parameters of one upload job, filled from the Intent in onHandleIntent and shared by all
     * request builders.
     */
    private class KeyInfo {
        String mFileName;
        String mFilePath;
        int mFileSize;
        String mObjectPath;
        String mBucket;
        String mURL;
        @Override
        public String toString() {
            return "fileName:" + mFileName + ",filePath:" + mFilePath + ",fileSize:" + mFileSize
                    + ",mObjectPath:" + mObjectPath + ",mURL:" + mURL +
                    ",mBucket" + mBucket;
        }
    }
}
