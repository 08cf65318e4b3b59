/*
 * Serialises all stat database work onto one HandlerThread owned by a process-wide singleton.
 * Callers post a job with exec or execDelay. On that thread, runChain opens the job's database,
 * makes sure the table exists, executes the job and closes the database, then moves to the next
 * job in the chain. Jobs get the context stored by the most recent getInstance call.
 */
package com.xiaomi.mipush.sdk.stat.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.mipush.sdk.stat.db.DataBaseConfig;

/**
 * Runs stat database jobs one at a time on its own thread. Each exec runs the job and then its
 * appended chain; a failed job ends its chain.
 */
public class DbManager {

    private static DbManager sInstance;

    private volatile Context mContext;
    private Handler mHandler;

    private DbManager() {
        // The thread must be started before getLooper, which returns null for a thread that has
        // not started.
        HandlerThread thread = new HandlerThread("stat-db");
        thread.start();
        this.mHandler = new Handler(thread.getLooper());
    }

    public static synchronized DbManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DbManager();
        }
        // jobs get the latest caller's application context
        sInstance.mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return sInstance;
    }

    public void exec(BaseDbJob job) {
        execDelay(job, 0);
    }

    /**
     * Every job runs on the one thread, so two jobs never use a database at the same time; jobs
     * posted with the same delay run in the order they were posted.
     */
    public void execDelay(final BaseDbJob job, int delayMillis) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runChain(job);
            }
        }, delayMillis);
    }

    private void runChain(BaseDbJob job) {
        for (BaseDbJob current = job; current != null; current = current.getNextJob()) {
            SQLiteDatabase db = null;
            try {
                // Each job opens its own connection by path, so the jobs in one chain may use
                // different databases.
                db = SQLiteDatabase.openOrCreateDatabase(current.getDataPath(), null);
                db.execSQL(DataBaseConfig.CREATE_TABLE_SQL);
                current.execute(mContext, db);
            } catch (Exception e) {
                MyLog.i("=====> " + current.getDescription() + " failed: " + e);
                // Returning here skips the rest of the chain, while the finally block still closes
                // the database.
                return;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }
}
