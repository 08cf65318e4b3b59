/*
 * A JobService whose jobs, keyed by three ids offset from JOBID_BASE, each start
 * SubsysServerService with a fixed action string. Static helpers schedule one-shot jobs (minimum
 * latency) or periodic jobs for this service, check whether an id is pending, and cancel jobs;
 * scheduling an id replaces any pending job with that id. With isNeedPersistant, the extras record
 * the scheduling time and interval, and onStartJob returns without starting anything while less
 * than that interval has passed. When BootReceiver.DEBUG is set, the delay or period is forced to
 * two minutes and the unmetered-network requirement is dropped.
 */
package com.xiaomi.systemdoctor.stability;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.xiaomi.systemdoctor.BootReceiver;
import com.xiaomi.systemdoctor.util.Utils;

import java.util.List;

/**
 * JobService that starts SubsysServerService with the action matching the job ID.
 */
public class KloJobScheduleService extends JobService {
    private static final String TAG = "SystemDoctor_" + KloJobScheduleService.class.getSimpleName();
    /**
     * Job ids are 17493204, 17493205 and 17493206 for flash, upload and download.
     */
    public final static int JOBID_BASE = 17493200;

    public final static int SUBSYS_FLASH_JOBID = JOBID_BASE + 4;
    public final static int SUBSYS_UPLOAD_JOBID = JOBID_BASE + 5;
    public final static int SUBSYS_DOWNLOAD_JOBID = JOBID_BASE + 6;

    @Override
    public boolean onStartJob(JobParameters params) {
        if(params != null){
            int jobID = params.getJobId();
            Utils.logI(TAG,"KloJobScheduleService start the JobSchedule，jobid：" + jobID);
            Class<?> serverClass = null;
            String action = null;

            PersistableBundle mPersistableBundle = params.getExtras();
            if(mPersistableBundle != null){
                // Missing keys default to now and -1, and a non-negative elapsed time is never
                // below -1, so jobs without stored values always proceed. Example: scheduled at 0
                // with interval 600000 and run at 300000 gives 300000 < 600000, so the job is
                // skipped.
                long enterMills = mPersistableBundle.getLong("startTime", System.currentTimeMillis());
                long intervalMills = mPersistableBundle.getLong("intervalMill", -1);
                // startTime is fixed when the job is scheduled, so for a periodic job only runs
                // inside the first interval are skipped.
                if(System.currentTimeMillis() - enterMills < intervalMills){
                    return false;
                }
            }

            // An id other than the three constants starts nothing and still returns false.
            switch(jobID){
                case SUBSYS_FLASH_JOBID:
                    serverClass = SubsysServerService.class;
                    action = "action_flash_subsys_image";
                    startService(serverClass, action);
                    break;
                case SUBSYS_UPLOAD_JOBID:
                    serverClass = SubsysServerService.class;
                    action = "action_wifi_connect_changed";
                    startService(serverClass, action);
                    break;
                case SUBSYS_DOWNLOAD_JOBID:
                    serverClass = SubsysServerService.class;
                    action = "action_download_flash_image";
                    startService(serverClass, action);
                    break;
            }
        }
        // 如果return true，则需要job stop时，调用jobFinished方法，通知系统继续安排进来的jobs
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        Utils.logI(TAG,"KloJobScheduleService stop the JobSchedule");
        // 返回true，表示schedule应该在条件改变的时候重新调度该job
        return false;
    }

    /**
     * With a null action the intent targets the component alone.
     */
    private void startService(Class<?> cls,String action){
        Utils.logI(TAG,"KloJobScheduleService startService " + cls.getSimpleName());
        Intent serviceIntent = new Intent(this,cls);
        if(action != null){
            serviceIntent.setAction(action);
        }
        startService(serviceIntent);
    }

    /**
     * Builds the same intent as startService but delivers it with sendBroadcast.
     */
    private void startBroadcast(Class<?> cls,String action){
        Utils.logI(TAG,"KloJobScheduleService startService " + cls.getSimpleName());
        Intent serviceIntent = new Intent(this,cls);
        if(action != null){
            serviceIntent.setAction(action);
        }
        sendBroadcast(serviceIntent);
    }

    /**
     * Schedules without extras, so onStartJob never skips this job on timing.
     */
    public static void setScheduleTrigger(Context context, long triggerAtMills, int jobID) {
        setScheduleTrigger(context,triggerAtMills, jobID, false);
    }

    public static void setScheduleTrigger(Context context, long triggerAtMills, int jobID,boolean isNeedPersistant) {
        Utils.logI(TAG,"setScheduleTrigger triggerAtMills：" + triggerAtMills + ",jobID：" + jobID);

        if (BootReceiver.DEBUG) {
            //debug版本，特殊处理，更快能看到效果
            triggerAtMills = 2 * 60 * 1000;
        }

        JobScheduler jobSchedule = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName cmpName = new ComponentName(context, KloJobScheduleService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobID, cmpName);
        // 指定job最小延迟执行时间，该job将至少延迟这么长时间才执行。如果设置时间为0，job会立即执行。
        builder.setMinimumLatency(triggerAtMills);

        // A persisted job survives reboot; the platform requires the app to hold
        // RECEIVE_BOOT_COMPLETED for this.
        builder.setPersisted(true);
        if (!BootReceiver.DEBUG) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);//设置条件类型，仅在非计量网络时运行job
        }

        if(isNeedPersistant){
            PersistableBundle mPersistableBundle = new PersistableBundle();
            mPersistableBundle.putLong("startTime", System.currentTimeMillis());
            mPersistableBundle.putLong("intervalMill", triggerAtMills);
            builder.setExtras(mPersistableBundle);
        }

        // 开始调度任务，jobID+jobInfo已调度的work，将覆盖之前已安排job
        if (jobSchedule.schedule(builder.build()) <= 0) {
            // schedule returns RESULT_FAILURE (0) when the job is rejected, so any value of 0 or
            // below is logged as a failure.
            Utils.logE(TAG,"setSchedule JobSchedule jobID : " + jobID + " failed");
        }
    }

    public static void setScheduleInterval(Context context, long intervalAtMills, int jobID) {
        setScheduleInterval(context,intervalAtMills, jobID, false);
    }
    public static void setScheduleInterval(Context context, long intervalAtMills, int jobID,boolean isNeedPersistant) {
        Utils.logI(TAG,"setScheduleInterval intervalAtMills：" + intervalAtMills + ",jobID：" + jobID);

        if (BootReceiver.DEBUG) {
            //debug版本，特殊处理，更快能看到效果
            intervalAtMills = 2 * 60 * 1000;
        }

        JobScheduler jobSchedule = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName cmpName = new ComponentName(context, KloJobScheduleService.class);
        JobInfo.Builder builder = new JobInfo.Builder(jobID, cmpName);
        // 周期性
        builder.setPeriodic(intervalAtMills);
        builder.setPersisted(true);

        if (!BootReceiver.DEBUG) {
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);//设置条件类型，仅在非计量网络时运行job
        }

        // intervalMill equals the period, so with extras onStartJob skips runs that fall within
        // one period of scheduling.
        if(isNeedPersistant){
            PersistableBundle mPersistableBundle = new PersistableBundle();
            mPersistableBundle.putLong("startTime", System.currentTimeMillis());
            mPersistableBundle.putLong("intervalMill", intervalAtMills);
            builder.setExtras(mPersistableBundle);
        }

        // 开始调度任务，jobID+jobInfo已调度的work，将覆盖之前已安排job
        if (jobSchedule.schedule(builder.build()) <= 0) {
            Utils.logE(TAG,"setSchedule JobSchedule jobID : " + jobID + " failed");
        }
    }

    /**
     * whether the jobID of the JobSchedule has already existed。
     */
    public static boolean isExistJobID(Context context,int jobID){
        // Scans every pending job and returns on the first id match; an empty list gives false.
        Utils.logI(TAG,"whether isExistJobID  jobID：" + jobID);
        //Job Scheduler
        JobScheduler jobSchedule = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> allPendingJobs = jobSchedule.getAllPendingJobs();
        for (JobInfo job :allPendingJobs){
            if(job.getId() == jobID){
                return true;
            }
        }
        return false;
    }

    public static void cancelJobSchedule(Context context, int jobID) {
        Utils.logI(TAG,"cancelSchedule jobID:" + jobID);
        JobScheduler jobSchedule = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Cancelling an id that has no pending job has no effect.
        jobSchedule.cancel(jobID);
    }
}
