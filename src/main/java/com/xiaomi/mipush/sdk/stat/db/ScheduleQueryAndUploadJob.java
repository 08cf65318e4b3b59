/*
 * Counts rows that have status 0, or status 1 with an uploadTimestamp at least 30 seconds old.
 * notifyResult then turns that count into MessageQueryJob upload batches capped by
 * FileUtil.getSuitableLimit. getScheduleJob builds the count(*) query, and the first element of
 * the result list carries the count into notifyResult.
 */
package com.xiaomi.mipush.sdk.stat.db;

import android.content.Context;

import com.xiaomi.mipush.sdk.stat.db.base.DbManager;
import com.xiaomi.mipush.sdk.stat.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

public class ScheduleQueryAndUploadJob extends MessageCountQueryJob {

    public ScheduleQueryAndUploadJob(String dataPath, List<String> columns, String selection, String[] selectionArgs,
        String groupBy, String having, String orderBy, int limit) {
        super(dataPath, columns, selection, selectionArgs, groupBy, having, orderBy, limit, "job to schedule upload jobs");
    }

    public static ScheduleQueryAndUploadJob getScheduleJob(String dataPath) {
        List<String> columns = new ArrayList<String>();
        columns.add("count(*)");

        StringBuilder selection = new StringBuilder();
        selection.append("status = ?").append(" or (")
            .append("status = ?")
            .append(" and uploadTimestamp <= ?")
            .append(")");

        // The 30-second cutoff is fixed from the clock when this job is built, not when the query
        // runs.
        String[] selectionArgs = new String[] {
            String.valueOf(0),
            String.valueOf(1),
            String.valueOf(System.currentTimeMillis() - 30000L)
        };

        return new ScheduleQueryAndUploadJob(dataPath, columns, selection.toString(), selectionArgs, null, null, null, 0);
    }

    @Override
    public void notifyResult(Context context, List<Long> results) {
        int suitableLimit = FileUtil.getSuitableLimit(context);

        // The single count(*) column arrives as the first result, so an empty list would throw
        // here.
        long rowsCount = results.get(0);

        if (rowsCount <= suitableLimit) {

            // A count that fits, zero included, becomes one job whose two size arguments are both
            // the count.
            MessageQueryJob uploadjob = MessageQueryJob.newInstance(getDataPath(), (int) rowsCount, (int) rowsCount);

            DbManager.getInstance(context).execDelay(uploadjob, 0);

        } else {

            // split the rows into chained batches of suitableLimit, plus one batch for the rest
            long offset = suitableLimit;
            int millisOffset = 0;
            MessageQueryJob uploadAllJob = null;
            MessageQueryJob lastUploadJob = null;
            // The loop always runs at least once, since rowsCount exceeds suitableLimit, the
            // starting offset, so uploadAllJob is never null at exec. With limit 100 and 250 rows
            // it makes two jobs and leaves offset at 300.
            while (offset < rowsCount) {
                MessageQueryJob uploadJob = MessageQueryJob.newInstance(getDataPath(), suitableLimit, (int) rowsCount);
                if (uploadAllJob == null) {
                    uploadAllJob = uploadJob;
                }
                if (null != lastUploadJob) {
                    lastUploadJob.append(uploadJob);
                }
                lastUploadJob = uploadJob;
                offset += suitableLimit;
                millisOffset += 10;
            }
            // This yields the remainder: 250 - 300 + 100 = 50. With an exact multiple, such as 200
            // rows, the last batch is a full 100.
            int restLimit = (int) (rowsCount - offset + suitableLimit);

            MessageQueryJob restUploadJob = MessageQueryJob.newInstance(getDataPath(), restLimit, restLimit);
            if (null != lastUploadJob) {
                lastUploadJob.append(restUploadJob);
            }
            // Only the chain's head is submitted, without the delay used in the single-batch case.
            DbManager.getInstance(context).exec(uploadAllJob);
        }
    }
}
