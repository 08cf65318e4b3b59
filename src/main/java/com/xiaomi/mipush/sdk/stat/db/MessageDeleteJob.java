/*
 * Deletes the message rows that match a selection and logs how many went. deleteUploadedJob
 * prepares the common case of removing rows whose upload succeeded, status 2.
 */
package com.xiaomi.mipush.sdk.stat.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.mipush.sdk.stat.db.base.BaseDbJob;

public class MessageDeleteJob extends BaseDbJob {

    private String mSelection;
    private String[] mSelectionArgs;

    public MessageDeleteJob(String dataPath, String selection, String[] selectionArgs, String description) {
        super(dataPath, description);
        this.mSelection = selection;
        this.mSelectionArgs = selectionArgs;
    }

    public static MessageDeleteJob deleteUploadedJob(String dataPath) {
        return new MessageDeleteJob(dataPath, "status = ?",
            new String[] {String.valueOf(DataBaseConfig.STATUS_UPLOADED)}, "job to delete uploaded messages");
    }

    @Override
    public void execute(Context context, SQLiteDatabase db) {
        // A null selection deletes every row, because SQLiteDatabase.delete treats null as no
        // WHERE clause.
        int count = db.delete(DataBaseConfig.TABLE_NAME, mSelection, mSelectionArgs);
        MyLog.i("=====> " + getDescription() + ": " + count);
    }
}
