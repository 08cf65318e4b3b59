/*
 * Each handled intent replaces a static FileObserver on /sdcard/ramdump that reports files closed
 * after writing. When such a file's name contains "props" and starts with
 * ramdump_<name>_<timestamp>, the observer starts SubsysServerService with action
 * "action_upload_subsys_report" and the extras subsys, keyPattern and type. The previous observer
 * is stopped before it is replaced, so only the newest observer created here keeps watching.
 */
package com.xiaomi.systemdoctor.stability;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.FileObserver;
import android.util.Log;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StabilityRecordService extends IntentService {

    private static final String TAG = "SystemDoctor_" + StabilityRecordService.class.getSimpleName();

    private static final File SUBSYS_RAMDUMP_DIR = new File("/sdcard/ramdump");

    /**
     * Static, so the observer outlives the IntentService, which stops after onHandleIntent
     * returns; the reference also keeps the FileObserver from being garbage-collected, which would
     * end its watching.
     */
    private static FileObserver sSubsysCrashObserver = null;

    public StabilityRecordService() {
        super("StabilityRecordService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "create FileObserver of:" + SUBSYS_RAMDUMP_DIR.getPath());
        if (sSubsysCrashObserver != null) {
            sSubsysCrashObserver.stopWatching();
        }
        sSubsysCrashObserver = new FileObserver(SUBSYS_RAMDUMP_DIR.getPath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, String path) {
                if (path.indexOf("props") != -1) {
                    // The lazy group stops at the first underscore that is followed by a
                    // timestamp, so "ramdump_a_b_<yyyy-MM-dd_HH-mm-ss>" gives group 1 "a_b" and
                    // group 2 the timestamp.
                    String regEx = "^ramdump_(.+?)_(\\d{4}-\\d{2}-\\d{2}_\\d{2}-\\d{2}-\\d{2})";
                    String subsys = null;
                    String type = null;
                    String keyPattern = null;

                    Pattern p = Pattern.compile(regEx);
                    Matcher m = p.matcher(path);

                    if(m.find()) {
                        subsys = "subsys_" + m.group(1);
                        keyPattern = m.group(2);
                        // type is always the same string as subsys.
                        type = subsys;
                        Log.i(TAG, "subsys name: " + subsys);
                        Log.i(TAG, "keyPattern: " + keyPattern);
                    } else {
                        Log.i(TAG, "regular express: cannot find");
                        return;
                    }

                    Intent intent = new Intent("action_upload_subsys_report");
                    ComponentName componentName = new ComponentName("com.xiaomi.systemdoctor",
                            "com.xiaomi.systemdoctor.stability.SubsysServerService");
                    intent.setComponent(componentName);

                    Bundle bundle = new Bundle();
                    bundle.putString("subsys", subsys);
                    bundle.putString("keyPattern", keyPattern);
                    bundle.putString("type", type);
                    intent.putExtras(bundle);
                    // onEvent runs on the FileObserver's own thread, so the service is started
                    // from there, not from onHandleIntent.
                    startService(intent);

                }
            }
        };
        sSubsysCrashObserver.startWatching();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "StabilityRecordService onDestroy");
        super.onDestroy();
    }

}
