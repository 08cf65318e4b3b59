/*
 * Checks the debug-policy flash flow of SubsysServerService. A DebugPolicyServer publishes a zip
 * of AP and MSA images, with a meta file of MD5s, for this CPU id. The flash action schedules the
 * download job, and running that job must make McdService receive a flash command for each of the
 * two partitions plus a warm-reset write. device() fixes the product, Wi-Fi, CPU id property and
 * warm-reset file before each test, and stop() closes the server after it. The helpers build
 * images that embed a CPU id, the shortened MD5 strings and the zip layout, so each test varies
 * one of them to show that a mismatch flashes nothing and leaves mipush_flashed unset.
 */
package com.xiaomi.systemdoctor.stability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xiaomi.systemdoctor.stubs.DebugPolicyServer;
import com.xiaomi.systemdoctor.stubs.McdService;

import host.Host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = McdService.Registry.class)
public class DebugPolicyFlashTest {
    private static final String PREFS = "systemdoctor_subsys_upload_profile";
    private static final String APDP = "/dev/block/bootdevice/by-name/apdp";
    private static final String MSADP = "/dev/block/bootdevice/by-name/msadp";
    private static final File KLO = new File("/data/system/whetstone/klo");
    private static final File WARM_RESET = new File("/sys/module/msm_poweroff/parameters/warm_reset");
    /**
     * Matches the ro.boot.cpuid value set in device(). image() embeds it, and an image carrying
     * any other id is not flashed.
     */
    private static final int CPU_ID = 0x1a2b3c4d;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private DebugPolicyServer server;
    private McdService mcd;

    @Before
    public void device() throws Exception {
        ShadowBuild.setProduct("polaris");
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowSystemProperties.override("ro.boot.cpuid", "0x1a2b3c4d");
        mcd = McdService.install();
        WARM_RESET.getParentFile().mkdirs();
        // Starts at "0" so that the later "1" proves the flash wrote the warm-reset flag.
        Files.write(WARM_RESET.toPath(), "0".getBytes());
        // Clears files that an earlier test left in KLO, so only this test's downloads are there.
        File[] old = KLO.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
        server = new DebugPolicyServer();
    }

    @After
    public void stop() {
        server.close();
    }

    @Test
    public void flashesThePublishedImagesForThisCpuThenCleansThem() throws Exception {
        byte[] ap = image("AP", CPU_ID), msa = image("MSA", CPU_ID);
        server.publish("0x1a2b3c4d", "sdm845", "dp_sdm845.zip", zip(ap, msa, md5(ap), md5(msa)));

        // Expected order is AP, then MSA, each flashed from its KLO copy, then warm reset set to
        // 1. Afterwards the partitions hold the image bytes and the preference reads "true".
        flashPublishedImage();
        assertEquals(List.of(List.of("debug_policy", "flash", KLO + "/AP.mbn", APDP),
                List.of("debug_policy", "flash", KLO + "/MSA.mbn", MSADP),
                List.of("debug_policy", "wsysfs", "1", WARM_RESET.getPath())), mcd.commands);
        assertArrayEquals(ap, Files.readAllBytes(McdService.partition(APDP).toPath()));
        assertArrayEquals(msa, Files.readAllBytes(McdService.partition(MSADP).toPath()));
        assertEquals("1", new String(Files.readAllBytes(WARM_RESET.toPath())));
        assertEquals("true", flashed());

        mcd.commands.clear();
        // The clean action issues one clean per partition and flips the preference to "false". The
        // AP partition then reads as zeros of the image's length.
        start(SubsysServerService.ACTION_MIPUSH_CLEAN_DP);
        assertTrue(host.runUntil(() -> "false".equals(flashed()), 30000));
        assertEquals(List.of(List.of("debug_policy", "clean", APDP), List.of("debug_policy", "clean", MSADP)),
                mcd.commands);
        assertArrayEquals(new byte[ap.length], Files.readAllBytes(McdService.partition(APDP).toPath()));
    }

    @Test
    public void aZipWhoseMd5DoesNotMatchItsMetaFlashesNothing() throws Exception {
        byte[] ap = image("AP", CPU_ID), msa = image("MSA", CPU_ID);
        // The MSA slot of the meta lists the AP hash, so the MSA entry fails its check and
        // nothing, not even AP, is flashed.
        server.publish("0x1a2b3c4d", "sdm845", "dp_sdm845.zip", zip(ap, msa, md5(ap), md5(ap)));
        flashPublishedImage();
        assertTrue(mcd.commands.isEmpty());
        assertNull(flashed());
    }

    @Test
    public void anImageWithoutThisCpuIdFlashesNothing() throws Exception {
        // MSA carries a different CPU id, so the pair is rejected as a whole and no command is
        // sent.
        byte[] ap = image("AP", CPU_ID), msa = image("MSA", 0x11223344);
        server.publish("0x1a2b3c4d", "sdm845", "dp_sdm845.zip", zip(ap, msa, md5(ap), md5(msa)));
        flashPublishedImage();
        assertTrue(mcd.commands.isEmpty());
        assertNull(flashed());
    }

    @Test
    public void anUnknownProductStopsWithoutAQuery() throws Exception {
        // With an unrecognised product the service stops without querying the server or scheduling
        // the download job.
        ShadowBuild.setProduct("unknown");
        start(SubsysServerService.ACTION_FLASH_SUBSYS_IMAGE);
        assertTrue(host.runUntilStopped(30000));
        assertEquals(0, server.queries.get());
        assertNull(app.getSystemService(JobScheduler.class).getPendingJob(KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID));
    }

    /** Flash action, then the download job; the host's download manager fetches the image, then the flash. */
    private void flashPublishedImage() throws Exception {
        start(SubsysServerService.ACTION_FLASH_SUBSYS_IMAGE);
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        // The flash action only schedules the download job, so the test waits for that job, runs
        // it, and then lets the host run until every service stops.
        assertTrue(host.runUntil(() -> scheduler.getPendingJob(KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID) != null, 30000));
        assertTrue(host.runJob(KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID));
        assertTrue(host.runUntilStopped(30000));
        // The start made by the job must carry the download-flash action.
        assertEquals(SubsysServerService.ACTION_DOWNLOAD_FLASH_IMAGE, host.started.get(1).getAction());
    }

    private void start(String action) {
        app.startService(new Intent(app, SubsysServerService.class).setAction(action));
    }

    private String flashed() {
        // Null means the flow never recorded a result, which is what the rejection tests expect.
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("mipush_flashed", null);
    }

    private static byte[] image(String name, int cpuId) {
        // 64 zero-filled bytes, little-endian, with the name bytes first and the CPU id after
        // them. For example, "AP" fills bytes 0-1 and CPU_ID fills bytes 2-5 as 4d 3c 2b 1a.
        return ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN).put(name.getBytes()).putInt(cpuId).array();
    }

    private static String md5(byte[] b) throws Exception {
        // Formats the 128-bit digest as 32 hex digits, zero-padded, then keeps digits 8 to 23, the
        // 16-digit form the meta carries. The padding keeps the slice in place when the digest
        // begins with zero bits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(b))).substring(8, 24);
    }

    private static byte[] zip(byte[] ap, byte[] msa, String apMd5, String msaMd5) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The meta pairs files[i] with md5s[i], so the order of the two lists ties each hash
            // to its image.
            String meta = "{\"files\":[\"dp_AP_signed.mbn\",\"dp_MSA_signed.mbn\"],\"md5s\":[\"" + apMd5 + "\",\""
                    + msaMd5 + "\"]}";
            String[] names = {"dp_AP_signed.mbn", "dp_MSA_signed.mbn", "meta"};
            byte[][] contents = {ap, msa, meta.getBytes()};
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(contents[i]);
            }
        }
        // The bytes are read only after the try block has closed the stream, which is when the
        // zip's central directory is written.
        return bytes.toByteArray();
    }
}
