/*
 * Runs one upload round for the stat table: it reads a batch, claims it through the status column,
 * hands the contents to StatUploader and records the outcome, all within one call from DbManager.
 * mTotal only appears in the log line.
 */
package com.xiaomi.mipush.sdk.stat.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.mipush.sdk.stat.db.base.BaseDbJob;
import com.xiaomi.mipush.sdk.stat.upload.StatUploader;

import java.util.ArrayList;
import java.util.List;

/**
 * Selects up to limit pending rows (status 0, or status 1 sent at least 30 seconds ago), marks them
 * in flight and uploads them. Uploaded rows get status 2; rows of a failed upload stay in flight
 * and are picked up again after 30 seconds.
 */
public class MessageQueryJob extends BaseDbJob {

    private int mLimit;
    private int mTotal;

    private MessageQueryJob(String dataPath, int limit, int total) {
        super(dataPath, "job to query and upload messages");
        this.mLimit = limit;
        this.mTotal = total;
    }

    public static MessageQueryJob newInstance(String dataPath, int limit, int total) {
        return new MessageQueryJob(dataPath, limit, total);
    }

    @Override
    public void execute(Context context, SQLiteDatabase db) {
        // With no positive batch size there is nothing to send, so no query is made.
        if (mLimit <= 0) {
            return;
        }
        // One now serves both as the staleness cutoff and as the new uploadTimestamp, so a row
        // claimed in this run becomes eligible again 30000 ms later; now = 100000 gives a cutoff
        // of 70000.
        long now = System.currentTimeMillis();
        String[] selectionArgs = new String[] {
            String.valueOf(DataBaseConfig.STATUS_PENDING),
            String.valueOf(DataBaseConfig.STATUS_UPLOADING),
            String.valueOf(now - 30000L)
        };
        // Ordering by _id sends the oldest rows first, and mLimit caps the batch.
        Cursor cursor = db.query(DataBaseConfig.TABLE_NAME, new String[] {"_id", "content"},
            "status = ? or (status = ? and uploadTimestamp <= ?)", selectionArgs, null, null, "_id",
            String.valueOf(mLimit));
        List<String> ids = new ArrayList<String>();
        List<String> rows = new ArrayList<String>();
        StringBuilder idSelection = new StringBuilder("_id in (");
        try {
            while (cursor.moveToNext()) {
                // Adds one placeholder per row, so 3 rows give "_id in (?,?,?)" with their ids as
                // the arguments.
                idSelection.append(ids.isEmpty() ? "?" : ",?");
                ids.add(String.valueOf(cursor.getLong(0)));
                rows.add(cursor.getString(1));
            }
        } finally {
            cursor.close();
        }
        // An empty batch returns before the closing parenthesis is added, so the unfinished
        // selection is never used.
        if (ids.isEmpty()) {
            return;
        }
        idSelection.append(")");
        String[] idArgs = ids.toArray(new String[0]);

        ContentValues inFlight = new ContentValues();
        inFlight.put("status", DataBaseConfig.STATUS_UPLOADING);
        inFlight.put("uploadTimestamp", now);
        // Claiming before the upload means a crash or a failed upload leaves these rows at status
        // 1, to be retried once their timestamp is 30 seconds old.
        db.update(DataBaseConfig.TABLE_NAME, inFlight, idSelection.toString(), idArgs);

        MyLog.i("=====> upload " + rows.size() + " of " + mTotal + " messages");
        // The same selection and arguments are reused, so exactly the claimed rows become
        // uploaded; on false nothing more is written.
        if (StatUploader.upload(context, rows)) {
            ContentValues uploaded = new ContentValues();
            uploaded.put("status", DataBaseConfig.STATUS_UPLOADED);
            db.update(DataBaseConfig.TABLE_NAME, uploaded, idSelection.toString(), idArgs);
        }
    }
}
