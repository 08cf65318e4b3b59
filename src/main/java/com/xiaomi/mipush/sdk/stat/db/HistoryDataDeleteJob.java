/*
 * Builds a delete job that trims the message table down to its newest rows.
 */
package com.xiaomi.mipush.sdk.stat.db;

import android.content.Context;

public class HistoryDataDeleteJob {

    /** Deletes all but the newest keep rows. */
    public static MessageDeleteJob deleteHistoryJob(Context context, String dataPath, int keep) {
        // The subquery keeps the keep highest _id values; with ids 1 to 150 and keep 100, rows 1
        // to 50 are deleted.
        return new MessageDeleteJob(dataPath,
            "_id not in (select _id from " + DataBaseConfig.TABLE_NAME + " order by _id desc limit ?)",
            new String[] {String.valueOf(keep)}, "job to delete history messages");
    }
}
