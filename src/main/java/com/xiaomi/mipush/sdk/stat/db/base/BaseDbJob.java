/*
 * Base of the stat database jobs. Each job carries a database path, a description for the log and
 * an optional next job, which forms a singly linked chain that DbManager walks through getNextJob.
 */
package com.xiaomi.mipush.sdk.stat.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * A job on the stat database at one path. DbManager runs it and then the jobs appended after it.
 */
public abstract class BaseDbJob {

    private String mDataPath;
    private String mDescription;
    private BaseDbJob mNextJob;

    protected BaseDbJob(String dataPath, String description) {
        this.mDataPath = dataPath;
        this.mDescription = description;
    }

    public void append(BaseDbJob nextJob) {
        // Replaces any job appended before, so a chain of three or more is built by appending to
        // the last job, not to the head.
        this.mNextJob = nextJob;
    }

    public BaseDbJob getNextJob() {
        return mNextJob;
    }

    public String getDataPath() {
        return mDataPath;
    }

    public String getDescription() {
        return mDescription;
    }

    public abstract void execute(Context context, SQLiteDatabase db);
}
