/*
 * Runs a configurable query on the message table and reports the first column of every result row
 * as a list of longs. It is built directly for any query, or through getMessageCountJob for a
 * plain row count. execute reads the cursor to the end, closes it, then hands the values to
 * notifyResult, which logs them and can be overridden by a subclass.
 */
package com.xiaomi.mipush.sdk.stat.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.xiaomi.channel.commonutils.logger.MyLog;
import com.xiaomi.mipush.sdk.stat.db.base.BaseDbJob;

import java.util.ArrayList;
import java.util.List;

public class MessageCountQueryJob extends BaseDbJob {

    private List<String> mColumns;
    private String mSelection;
    private String[] mSelectionArgs;
    private String mGroupBy;
    private String mHaving;
    private String mOrderBy;
    private int mLimit;

    public MessageCountQueryJob(String dataPath, List<String> columns, String selection, String[] selectionArgs,
        String groupBy, String having, String orderBy, int limit, String description) {
        super(dataPath, description);
        this.mColumns = columns;
        this.mSelection = selection;
        this.mSelectionArgs = selectionArgs;
        this.mGroupBy = groupBy;
        this.mHaving = having;
        this.mOrderBy = orderBy;
        this.mLimit = limit;
    }

    /**
     * Selects count(*) with no filter, grouping or limit, so the result list holds exactly one
     * value: the total number of rows.
     */
    public static MessageCountQueryJob getMessageCountJob(String dataPath) {
        List<String> columns = new ArrayList<String>();
        columns.add("count(*)");
        return new MessageCountQueryJob(dataPath, columns, null, null, null, null, null, 0, "job to count messages");
    }

    @Override
    public void execute(Context context, SQLiteDatabase db) {
        // A limit of 0 means no limit.
        Cursor cursor = db.query(DataBaseConfig.TABLE_NAME, mColumns.toArray(new String[0]), mSelection, mSelectionArgs,
            mGroupBy, mHaving, mOrderBy, mLimit > 0 ? String.valueOf(mLimit) : null);
        List<Long> results = new ArrayList<Long>();
        try {
            while (cursor.moveToNext()) {
                // Only column 0 is read, so any further columns in mColumns are ignored.
                results.add(cursor.getLong(0));
            }
        } finally {
            // Closed in finally so a failed read still releases the cursor before the exception
            // reaches DbManager, which then ends the chain.
            cursor.close();
        }
        notifyResult(context, results);
    }

    public void notifyResult(Context context, List<Long> results) {
        MyLog.i("=====> " + getDescription() + ": " + results);
    }
}
