/*
 * Trims the statistics database file at the given path once it grows past
 * DataBaseConfig.MAX_DB_SIZE, and does nothing if the weakly held Context is gone. To trim, it
 * links a delete of uploaded rows, a row count and a history delete into one chain with append,
 * and hands the chain's head to DbManager.
 */
package com.xiaomi.mipush.sdk.stat.db;

import android.content.Context;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.mipush.sdk.stat.db.base.DbManager;
import com.xiaomi.mipush.sdk.stat.util.FileUtil;

import java.lang.ref.WeakReference;

public class DbSizeControlJob implements Runnable {

    private WeakReference<Context> mWRContext;
    private String mPath;

    public DbSizeControlJob(String path, WeakReference<Context> wrContext) {
        this.mPath = path;
        this.mWRContext = wrContext;
    }

    @Override
    public void run() {
        if (null == this.mWRContext) {
            return;
        }
        Context context = this.mWRContext.get();
        if (null == context) {
            return;
        }

        long dbSize = FileUtil.getFileSize(mPath);
        if (dbSize > DataBaseConfig.MAX_DB_SIZE) {
            // delete all uploaded data and count what is remained
            MessageDeleteJob uploadDeleteJob = MessageDeleteJob.deleteUploadedJob(mPath);
            MessageCountQueryJob countAfterUploadDelete = MessageCountQueryJob.getMessageCountJob(mPath);
            uploadDeleteJob.append(countAfterUploadDelete);
            MessageDeleteJob historyDeleteJob = HistoryDataDeleteJob.deleteHistoryJob(context, mPath, 1000);
            // The history delete is appended to the count job, not to the first delete, so the
            // three jobs form a single line.
            countAfterUploadDelete.append(historyDeleteJob);
            // Only the head job is submitted; the count and history delete reach DbManager solely
            // through the append links.
            DbManager.getInstance(context).exec(uploadDeleteJob);
        } else {
            MyLog.i("=====> do not need clean db");
        }
    }
}
