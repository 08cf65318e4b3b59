/*
 * Robolectric tests for the stat database jobs. They create the message table at the path the jobs
 * open, fill it with rows of a chosen status, upload time and content size, and then run
 * DbSizeControlJob or the schedule job. Work is driven on the non-main loopers. The batches
 * StatUploader recorded and the row counts show what was kept and what was sent.
 */
package com.xiaomi.mipush.sdk.stat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.xiaomi.mipush.sdk.stat.db.base.DbManager;
import com.xiaomi.mipush.sdk.stat.upload.StatUploader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StatDbJobsTest {

    private Context context;
    private String path;
    private SQLiteDatabase db;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        path = new File(context.getFilesDir(), "mipush_stat.db").getPath();
        // Both this handle and the jobs open the same file by path, so each sees rows the other
        // has written.
        db = SQLiteDatabase.openOrCreateDatabase(path, null);
        db.execSQL(DataBaseConfig.CREATE_TABLE_SQL);
    }

    @After
    public void tearDown() {
        db.close();
    }

    private void insert(int rows, int status, long uploadTimestamp, int contentSize) {
        char[] content = new char[contentSize];
        Arrays.fill(content, 'x');
        // One transaction keeps inserting well over a thousand rows quick.
        db.beginTransaction();
        for (int i = 0; i < rows; i++) {
            db.execSQL("insert into message (content, status, uploadTimestamp) values (?, ?, ?)",
                new Object[] {new String(content), status, uploadTimestamp});
        }
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * where is raw SQL; "1" counts every row.
     */
    private long count(String where) {
        return DatabaseUtils.longForQuery(db, "select count(*) from message where " + where, null);
    }

    /** Runs the stat-db thread until the jobs, and the jobs they queue, are done. */
    private void drain() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The main looper is skipped so only background work advances. Three passes let a
                // job queue follow-up work that also runs.
                if (looper != Looper.getMainLooper()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    private List<Integer> batchSizesFrom(int start) {
        List<Integer> sizes = new ArrayList<Integer>();
        // Batches build up in StatUploader across tests, so only those after the index saved
        // before the job count.
        for (List<String> batch : StatUploader.getBatches().subList(start, StatUploader.getBatches().size())) {
            sizes.add(batch.size());
        }
        return sizes;
    }

    private void setNetwork(int type) {
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void sizeControlCleansOnlyAnOversizedDatabase() {
        insert(10, 2, 0, 10);
        // Ten small rows keep the file under MAX_DB_SIZE, so the job leaves all of them.
        new DbSizeControlJob(path, new WeakReference<Context>(context)).run();
        drain();
        assertEquals(10, count("1"));

        // ids 1–10 are status 2, ids 11–1300 are large status 0 rows, and ids 1301–1500 are status
        // 2. The large rows push the file over the limit.
        insert(290 + 1000, 0, 0, 5000);
        insert(200, 2, 0, 10);
        assertTrue(new File(path).length() > DataBaseConfig.MAX_DB_SIZE);
        new DbSizeControlJob(path, new WeakReference<Context>(context)).run();
        drain();
        // uploaded rows go first, then history keeps the newest 1000 of the rest
        assertEquals(1000, count("status = 0"));
        assertEquals(1000, count("1"));
        // Deleting the 210 status 2 rows leaves ids 11–1300. Keeping the newest 1000 leaves ids
        // 301–1300.
        assertEquals(301, DatabaseUtils.longForQuery(db, "select min(_id) from message", null));
    }

    @Test
    public void scheduleSplitsPendingRowsIntoBatchesAndSkipsFreshInFlightRows() {
        setNetwork(ConnectivityManager.TYPE_WIFI);
        long now = System.currentTimeMillis();
        // Status 1 rows uploaded 10 seconds ago count as in flight and are skipped. Those from 60
        // seconds ago are sent again.
        insert(20, 1, now - 10000L, 10);
        insert(10, 1, now - 60000L, 10);
        insert(240, 0, 0, 10);
        insert(30, 2, 0, 10);
        int start = StatUploader.getBatches().size();
        DbManager.getInstance(context).exec(ScheduleQueryAndUploadJob.getScheduleJob(path));
        drain();
        // The 10 stale rows plus 240 new rows make 250, sent on WiFi as 100, 100 and 50.
        assertEquals(Arrays.asList(100, 100, 50), batchSizesFrom(start));
        // 30 rows were already status 2 and the 250 sent rows join them, giving 280. The 20 fresh
        // rows stay at status 1.
        assertEquals(280, count("status = 2"));
        assertEquals(20, count("status = 1"));
    }

    @Test
    public void scheduleUploadsRowsWithinTheMobileLimitInOneBatch() {
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        insert(50, 0, 0, 10);
        int start = StatUploader.getBatches().size();
        DbManager.getInstance(context).exec(ScheduleQueryAndUploadJob.getScheduleJob(path));
        drain();
        // On a mobile network all 50 rows go in one batch.
        assertEquals(Arrays.asList(50), batchSizesFrom(start));
    }
}
