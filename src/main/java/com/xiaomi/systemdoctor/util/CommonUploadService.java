/*
 * Uploads files named in startService intents. onStartCommand queues each intent with its start id
 * on a private HandlerThread. ServiceHandler runs onHandleIntent for one intent at a time and then
 * calls stopSelf with that id. onHandleIntent checks the extras and the file, and doPut sends the
 * file as the body of an HTTP PUT, counting only status 200 or 201 as success. onDestroy quits the
 * looper, which drops any queued messages not yet handled.
 */
package com.xiaomi.systemdoctor.util;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Uploads one file per start: "upload_file_path" goes to "common_upload_url" with
 * "common_upload_method" ("put"), and is deleted afterwards when "delete_after_upload" is set and
 * the upload succeeded. Starts run one after another on a HandlerThread; the service stops itself
 * after the last one.
 */
public class CommonUploadService extends Service {
    private static final String TAG = "SystemDoctor_" + CommonUploadService.class.getSimpleName();
    /**
     * Used for both the connect timeout and the read timeout, in ms (60 s).
     */
    private static final int TIME_OUT = 60 * 1000;

    private volatile ServiceHandler mServiceHandler;
    private volatile Looper mServiceLooper;

    @Override
    public void onCreate() {
        super.onCreate();
        HandlerThread thread = new HandlerThread("CommonUploadHT");
        thread.start();
        mServiceLooper = thread.getLooper();
        // Built in onCreate, which runs before any onStartCommand or onDestroy uses the handler or
        // looper.
        mServiceHandler = new ServiceHandler(mServiceLooper);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Message msg = mServiceHandler.obtainMessage();
        // The start id goes in arg1 so the handler can pass it to stopSelf for exactly this start.
        msg.arg1 = startId;
        msg.obj = intent;
        mServiceHandler.sendMessage(msg);
        // The system does not recreate the service after its process is killed unless new starts
        // arrive.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mServiceLooper.quit();
        super.onDestroy();
    }

    private final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the handler thread, so the blocking network call stays off the main thread;
            // a null intent returns at once.
            onHandleIntent((Intent) msg.obj);
            // Stops only when no later start has come in meanwhile.
            stopSelf(msg.arg1);
        }
    }

    private void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String path = intent.getStringExtra("upload_file_path");
        String url = intent.getStringExtra("common_upload_url");
        String method = intent.getStringExtra("common_upload_method");
        // Nothing is sent when the path or the URL is empty, or when the path is not an existing
        // regular file; a directory fails isFile.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(url) || !new File(path).isFile()) {
            Utils.logI(TAG, "onHandleIntent nothing to upload: " + path);
            return;
        }
        // Only "put" is handled, in any letter case; a missing method is logged and skipped as
        // well.
        if (!"put".equalsIgnoreCase(method)) {
            Utils.logI(TAG, "onHandleIntent unsupported method: " + method);
            return;
        }
        // The file is deleted only after a 200 or 201 reply and only when the flag is set. Without
        // the flag the file is kept.
        if (doPut(new File(path), url) && intent.getBooleanExtra("delete_after_upload", false)) {
            Utils.discardFile(path);
        }
    }

    private boolean doPut(File file, String url) {
        Utils.logI(TAG, "doPut, file:" + file);
        try {
            HttpPut httpput = new HttpPut(url);
            // The whole file is the request body, sent with an empty content type.
            httpput.setEntity(new FileEntity(file, ""));
            HttpParams httpParameter = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameter, TIME_OUT);
            HttpConnectionParams.setSoTimeout(httpParameter, TIME_OUT);
            // A new client per upload, carrying the two timeouts.
            HttpClient client = new DefaultHttpClient(httpParameter);
            HttpResponse response = client.execute(httpput);
            int code = response.getStatusLine().getStatusCode();
            Utils.logD(TAG, "doPut response code:" + code);
            return code == 200 || code == 201;
        } catch (Exception e) {
            Utils.logE(TAG, "doPut Exception e:" + e.getMessage());
            return false;
        }
    }
}
