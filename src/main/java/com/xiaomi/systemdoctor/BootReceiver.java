/*
 * Handles the boot broadcast by handing the work to services and the job scheduler, so onReceive
 * itself stays short.
 */
package com.xiaomi.systemdoctor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.xiaomi.systemdoctor.stability.KloJobScheduleService;
import com.xiaomi.systemdoctor.stability.StabilityRecordService;
import com.xiaomi.systemdoctor.util.Utils;

/**
 * On boot, starts the ramdump watcher and, while the debug policy is not flashed, schedules the
 * flash job.
 */
public class BootReceiver extends BroadcastReceiver {
    private static final String TAG = "SystemDoctor_" + BootReceiver.class.getSimpleName();

    /**
     * Debug builds: scheduled jobs fire after 2 minutes on any network.
     */
    public static boolean DEBUG = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so the receiver acts only on
        // ACTION_BOOT_COMPLETED.
        if (intent == null || !Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            return;
        }
        Utils.logI(TAG, "boot completed, start StabilityRecordService");
        context.startService(new Intent(context, StabilityRecordService.class));

        if (!Utils.isDebugPolicyFlashed(context)) {
            // The delay is 5 * 60 * 1000 = 300000 ms, five minutes, passed together with the flash
            // job's id.
            KloJobScheduleService.setScheduleTrigger(context,
                    5 * 60 * 1000L, KloJobScheduleService.SUBSYS_FLASH_JOBID);
        }
    }
}
