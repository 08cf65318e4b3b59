/*
 * Tests the sliced upload of outbox reports by FDSSpliceUploadService against an FdsServer, with
 * Host running each start until the service stops. Reports are seeded random files of chosen sizes
 * in the subsys outbox. The server records request lines, stored objects, uploads and refusal
 * rules, which count() and the assertions read. Files go up in 5 MB parts. A part refused three
 * times aborts the upload and keeps the file, and nothing is sent without Wi-Fi.
 */
package com.xiaomi.systemdoctor.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import example.fds.FdsServer;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class FDSSpliceUploadServiceTest {
    /**
     * Appended under the loganalysis bucket to form each stored object's key.
     */
    private static final String OBJECT_PATH = "subsys/device_S/2024.01.01/modem_ramdump";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final Host mHost = new Host();
    private FdsServer mServer;

    @Before
    public void setUp() throws Exception {
        // The outbox is reset first because the tests assert how many entries it holds.
        Utils.discardDraft(Utils.getSubsysReportOutboxPath());
        mServer = new FdsServer();
        wifi(true);
    }

    @After
    public void tearDown() {
        mServer.close();
    }

    @Test
    public void twelveMegabyteReportArrivesInThreePartsAndIsDeleted() throws Exception {
        // 12 MB in 5 MB parts rounds up to 3 PUTs. The stored object equals the source, and the
        // file is deleted.
        File report = report("modem_ramdump_1.zip", 12 << 20);
        byte[] data = Files.readAllBytes(report.toPath());
        start(report);

        assertArrayEquals(data, mServer.objects.get("loganalysis/" + OBJECT_PATH + "/modem_ramdump_1.zip"));
        assertEquals(3, count("PUT"));
        assertFalse(report.exists());
        assertEquals(0, report.getParentFile().list().length);
    }

    @Test
    public void sliceCountIsSizeOverFiveMegabytesRoundedUp() throws Exception {
        start(report("small.zip", 1024));
        assertEquals(1, count("PUT"));
        assertEquals(1024, mServer.objects.get("loganalysis/" + OBJECT_PATH + "/small.zip").length);

        start(report("exact.zip", 10 << 20));
        // Counts accumulate across both uploads: 1 PUT for 1 KB, then an exact 10 MB splits into 2
        // parts with no empty third.
        assertEquals(1 + 2, count("PUT"));
        assertEquals(10 << 20, mServer.objects.get("loganalysis/" + OBJECT_PATH + "/exact.zip").length);
    }

    @Test
    public void reportNotEndingInZipIsSlicedBesideItselfAndKeptWhenAsked() throws Exception {
        File report = report("modem_ramdump_1.log", 6 << 20);
        byte[] data = Files.readAllBytes(report.toPath());
        // delete_after_upload false overrides the true set in intent(), so the file stays. A
        // single directory entry means no slice files were left beside it.
        mContext.startService(intent(report).putExtra("delete_after_upload", false));
        assertTrue(mHost.runUntilStopped(30000));

        assertArrayEquals(data, mServer.objects.get("loganalysis/" + OBJECT_PATH + "/modem_ramdump_1.log"));
        assertArrayEquals(data, Files.readAllBytes(report.toPath()));
        assertEquals(1, report.getParentFile().list().length);
    }

    @Test
    public void partRefusedThreeTimesAbortsAndKeepsTheFile() throws Exception {
        // Part 2 is refused without limit. A 6 MB file has 2 parts, so part 1 once plus part 2
        // three times gives 4 PUTs, followed by one abort, no stored object and the file left
        // intact.
        mServer.refuse.put(2, Integer.MAX_VALUE);
        File report = report("big.zip", 6 << 20);
        start(report);

        assertEquals(4, count("PUT"));
        assertEquals(1, count("uploadAbort"));
        assertTrue(mServer.uploads.get("upload-1").aborted);
        assertTrue(mServer.objects.isEmpty());
        assertTrue(report.exists());
        assertEquals(6 << 20, report.length());
        assertEquals(1, report.getParentFile().list().length);
    }

    @Test
    public void partRefusedOnceIsSentAgain() throws Exception {
        // Refusing part 1 once costs one retry, so a single-part file takes 2 PUTs.
        mServer.refuse.put(1, 1);
        start(report("retry.zip", 1024));
        assertEquals(2, count("PUT"));
        assertEquals(1024, mServer.objects.get("loganalysis/" + OBJECT_PATH + "/retry.zip").length);
    }

    @Test
    public void withoutWifiNothingIsSent() throws Exception {
        // Mobile data counts as no Wi-Fi. runUntil must time out with no request made and the file
        // still present.
        wifi(false);
        File report = report("offline.zip", 1024);
        mContext.startService(intent(report));
        // past the upload's 5 s start delay
        assertFalse(mHost.runUntil(() -> !mServer.requests.isEmpty() || !report.exists(), 6000));
    }

    private void wifi(boolean on) {
        ConnectivityManager cm = mContext.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true,
                NetworkInfo.State.CONNECTED));
    }

    private static File report(String name, int size) throws Exception {
        File file = new File(Utils.getSubsysReportOutboxPath(), name);
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeded by size, so a given size always yields the same bytes.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    /** Starts the upload the way SubsysServerService does; the host runs it until the service stops. */
    private void start(File file) throws Exception {
        mContext.startService(intent(file));
        assertTrue(mHost.runUntilStopped(30000));
    }

    private Intent intent(File file) {
        Intent intent = new Intent(mContext, FDSSpliceUploadService.class);
        intent.putExtra("upload_file_path", file.toString());
        intent.putExtra("fds_main_url", Globals.CCC_URL_FDS_SPLICE_UPLOAD_REQUST);
        intent.putExtra("fds_bucket", "loganalysis");
        intent.putExtra("fds_object_path", OBJECT_PATH);
        intent.putExtra("delete_after_upload", true);
        return intent;
    }

    private int count(String what) {
        int n = 0;
        for (String request : mServer.requests) {
            // A request counts if it starts with the word, as the PUT lines do, or ends with it
            // after a space, as the uploadAbort call does.
            n += request.startsWith(what) || request.endsWith(" " + what) ? 1 : 0;
        }
        return n;
    }
}
