/*
 * Exercises the ramdump stability pipeline, with Host driving services and jobs. The boot
 * broadcast starts StabilityRecordService, which watches /sdcard/ramdump. Matching dump files then
 * make SubsysServerService zip them into the subsys outbox and, on Wi-Fi, hand the zip to
 * FDSSpliceUploadService for an FdsServer. Other tests check the jobs KloJobScheduleService
 * schedules, the outbox trimming in Utils and the date reused in object paths. cleanDevice() wipes
 * the ramdump and Globals.ROOT_PATH trees before each test, and boot() runs before any file is
 * written so the watcher is already in place.
 */
package com.xiaomi.systemdoctor.stability;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.xiaomi.systemdoctor.util.FDSSpliceUploadService;
import com.xiaomi.systemdoctor.util.Globals;
import com.xiaomi.systemdoctor.util.PreferenceUtils;
import com.xiaomi.systemdoctor.util.Utils;

import example.fds.FdsServer;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StabilityTest {
    /**
     * Shared name prefix of the dump files. The zip name, the date key and the object path all
     * derive from it.
     */
    private static final String SET = "ramdump_modem_2024-01-02_03-04-05";
    private final Context app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    private final File ramdump = new File("/sdcard/ramdump");
    /**
     * Zip the outbox is expected to hold: the set name followed by _subsys_modem.zip.
     */
    private final File zip = new File(Utils.getSubsysReportOutboxPath(), SET + "_subsys_modem.zip");

    @Before
    public void cleanDevice() throws IOException {
        for (File dir : new File[] {ramdump, new File(Globals.ROOT_PATH)}) {
            if (!dir.exists()) continue;
            try (Stream<Path> s = Files.walk(dir.toPath())) {
                // Reverse order deletes children before their parent directories, because
                // File.delete leaves a non-empty directory in place.
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ramdump.mkdirs();
    }

    @Test
    public void bootStartsRamdumpWatcherAndSchedulesFlashJob() throws Exception {
        boot();
        JobInfo flash = app.getSystemService(JobScheduler.class).getPendingJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        // The flash job waits at least 5 minutes (5 * 60 * 1000 = 300000 ms) and needs an
        // unmetered network.
        assertEquals(5 * 60 * 1000L, flash.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, flash.getNetworkType());
    }

    @Test
    public void ramdumpSetIsZippedAndSplicedIntoTheFileStoreOnWifi() throws Exception {
        wifi();
        try (FdsServer fds = new FdsServer()) {
            boot();
            write("modem_props", SET + "_0.elf", SET + "_props"); // the first does not match the pattern
            assertEquals("subsys_modem", host.nextStart(SubsysServerService.class).getStringExtra("type"));
            // Waits up to 60 s for an object to land and for the upload service to finish.
            assertTrue(host.runUntil(() -> !fds.objects.isEmpty() && !host.isRunning(FDSSpliceUploadService.class), 60000));

            String stored = PreferenceUtils.getStringValue(app, "systemdoctor_subsys_date_profile", SET + "_subsys", null);
            String object = fds.objects.keySet().iterator().next();
            // The object key runs from the loganalysis prefix through the date stored for the
            // SET_subsys tag, then the tag, then the zip name.
            assertTrue(object, object.startsWith("loganalysis/") && object.endsWith("/" + stored + "/" + SET + "_subsys/" + zip.getName()));
            int entries = 0;
            try (ZipInputStream z = new ZipInputStream(new ByteArrayInputStream(fds.objects.get(object)))) {
                for (; z.getNextEntry() != null; entries++) ;
            }
            // Two entries: only the two files named with the SET prefix are zipped.
            assertEquals(2, entries);
            // After a successful upload the outbox is empty, and three service starts were made in
            // all.
            assertArrayEquals(new String[0], zip.getParentFile().list());
            assertEquals(3, host.started.size());
        }
    }

    @Test
    public void scheduledJobsStartSubsysServerWithTheirActions() throws Exception {
        boot(); // schedules the flash job
        write(SET + "_props");
        host.nextStart(SubsysServerService.class); // off Wi-Fi: zipped, upload job scheduled
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        assertTrue(host.runUntil(() -> jobs.getPendingJob(KloJobScheduleService.SUBSYS_UPLOAD_JOBID) != null, 10000));
        assertTrue(zip.exists());
        // Off Wi-Fi the upload job returns false. Once a download trigger is set and Wi-Fi comes
        // up, it returns true and starts SubsysServerService with the Wi-Fi action, which then
        // starts the uploader on the outbox zip.
        assertFalse(host.runJob(KloJobScheduleService.SUBSYS_UPLOAD_JOBID));
        KloJobScheduleService.setScheduleTrigger(app, 1000, KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID);
        wifi();
        assertTrue(host.runJob(KloJobScheduleService.SUBSYS_UPLOAD_JOBID));
        assertEquals("action_wifi_connect_changed", host.nextStart(SubsysServerService.class).getAction());
        assertEquals(zip.getPath(), host.nextStart(FDSSpliceUploadService.class).getStringExtra("upload_file_path"));
        // The flash and download jobs each start SubsysServerService with their own action
        // strings.
        host.runJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertEquals("action_flash_subsys_image", host.nextStart(SubsysServerService.class).getAction());
        host.runJob(KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID);
        assertEquals("action_download_flash_image", host.nextStart(SubsysServerService.class).getAction());
    }

    @Test
    public void persistedJobFiringBeforeItsIntervalIsSkipped() throws Exception {
        wifi();
        // An unexpired 60 s interval makes the job start nothing. With a 20 ms interval and a 40
        // ms sleep the interval has passed, so the flash action starts.
        KloJobScheduleService.setScheduleTrigger(app, 60_000, KloJobScheduleService.SUBSYS_FLASH_JOBID, true);
        host.runJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        KloJobScheduleService.setScheduleTrigger(app, 20, KloJobScheduleService.SUBSYS_FLASH_JOBID, true);
        Thread.sleep(40);
        host.runJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertEquals("action_flash_subsys_image", host.nextStart(SubsysServerService.class).getAction());
    }

    @Test
    public void outboxSizeCheckTrimsTheGivenOutboxOnly() throws IOException {
        File outbox = zip.getParentFile();
        // a.zip is made the oldest file. The limit of 2 leaves b.zip and c.zip and removes a.zip
        // and c.zip001, while report.zip in the general outbox is untouched.
        write(outbox, "a.zip", "b.zip", "c.zip", "c.zip001");
        write(new File(Utils.getOutboxPath()), "report.zip");
        new File(outbox, "a.zip").setLastModified(1000);
        Utils.checkOutboxSize(outbox.getPath(), 2);
        assertArrayEquals(new String[] {"b.zip", "c.zip"}, Stream.of(outbox.list()).sorted().toArray());
        assertTrue(new File(Utils.getOutboxPath(), "report.zip").exists());
    }

    @Test
    public void objectPathReusesTheDateStoredForItsTag() {
        PreferenceUtils.setStringValue(app, "systemdoctor_subsys_date_profile", SET + "_subsys", "2020.02.02");
        // With a date already stored for the SET_subsys tag, the path ends with that stored date
        // and then the tag.
        assertTrue(Utils.addFDSObjectPath(app, "subsys", zip.getName()).endsWith("/2020.02.02/" + SET + "_subsys"));
    }

    private void boot() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        host.nextStart(StabilityRecordService.class);
        // The record service must stop within 10 s, by which time its watcher is set up.
        assertTrue(host.runUntil(() -> !host.isRunning(StabilityRecordService.class), 10000)); // watching
    }

    private void wifi() {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private void write(String... names) throws IOException {
        write(ramdump, names);
    }

    private static void write(File dir, String... names) throws IOException {
        dir.mkdirs();
        for (String name : names) {
            // Each file holds its own name as bytes, so every file's contents are distinct and
            // non-empty.
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
    }
}
