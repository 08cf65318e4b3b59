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

import host.Host;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class StabilityTest {
    private static final String SET = "ramdump_modem_2024-01-02_03-04-05";
    private final Context app = RuntimeEnvironment.getApplication();
    private final File ramdump = new File("/sdcard/ramdump");
    private final File zip = new File(Utils.getSubsysReportOutboxPath(), SET + "_subsys_modem.zip");

    @Before
    public void cleanDevice() throws IOException {
        for (File dir : new File[] {ramdump, new File(Globals.ROOT_PATH)}) {
            if (!dir.exists()) continue;
            try (Stream<Path> s = Files.walk(dir.toPath())) {
                s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        ramdump.mkdirs();
    }

    @Test
    public void bootStartsRamdumpWatcherAndSchedulesFlashJob() throws Exception {
        boot();
        JobInfo flash = app.getSystemService(JobScheduler.class).getPendingJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertEquals(5 * 60 * 1000L, flash.getMinLatencyMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, flash.getNetworkType());
    }

    @Test
    public void ramdumpSetIsZippedAndHandedToFdsOnWifi() throws Exception {
        wifi();
        boot();
        write("modem_props", SET + "_0.elf", SET + "_props"); // the first does not match the pattern
        Intent report = Host.startNext(SubsysServerService.class);
        assertEquals("subsys_modem", report.getStringExtra("type"));
        Intent upload = Host.nextStart(FDSSpliceUploadService.class);
        assertArrayEquals(new String[] {zip.getName()}, zip.getParentFile().list());
        try (ZipFile z = new ZipFile(zip)) {
            assertEquals(2, z.size());
        }
        assertEquals(zip.getPath(), upload.getStringExtra("upload_file_path"));
        String stored = PreferenceUtils.getStringValue(app, "systemdoctor_subsys_date_profile", SET + "_subsys", null);
        assertTrue(upload.getStringExtra("fds_object_path").endsWith("/" + stored + "/" + SET + "_subsys"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }

    @Test
    public void scheduledJobsStartSubsysServerWithTheirActions() throws Exception {
        boot(); // schedules the flash job
        write(SET + "_props");
        Host.startNext(SubsysServerService.class); // off Wi-Fi: zipped, upload job scheduled
        assertTrue(zip.exists());
        assertFalse(Host.runJob(KloJobScheduleService.SUBSYS_UPLOAD_JOBID));
        KloJobScheduleService.setScheduleTrigger(app, 1000, KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID);
        wifi();
        assertTrue(Host.runJob(KloJobScheduleService.SUBSYS_UPLOAD_JOBID));
        assertEquals("action_wifi_connect_changed", Host.startNext(SubsysServerService.class).getAction());
        assertEquals(zip.getPath(), Host.nextStart(FDSSpliceUploadService.class).getStringExtra("upload_file_path"));
        Host.runJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertEquals("action_flash_subsys_image", Host.nextStart(SubsysServerService.class).getAction());
        Host.runJob(KloJobScheduleService.SUBSYS_DOWNLOAD_JOBID);
        assertEquals("action_download_flash_image", Host.nextStart(SubsysServerService.class).getAction());
    }

    @Test
    public void persistedJobFiringBeforeItsIntervalIsSkipped() throws Exception {
        wifi();
        KloJobScheduleService.setScheduleTrigger(app, 60_000, KloJobScheduleService.SUBSYS_FLASH_JOBID, true);
        Host.runJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        KloJobScheduleService.setScheduleTrigger(app, 20, KloJobScheduleService.SUBSYS_FLASH_JOBID, true);
        Thread.sleep(40);
        Host.runJob(KloJobScheduleService.SUBSYS_FLASH_JOBID);
        assertEquals("action_flash_subsys_image", Host.nextStart(SubsysServerService.class).getAction());
    }

    @Test
    public void outboxSizeCheckTrimsTheGivenOutboxOnly() throws IOException {
        File outbox = zip.getParentFile();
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
        assertTrue(Utils.addFDSObjectPath(app, "subsys", zip.getName()).endsWith("/2020.02.02/" + SET + "_subsys"));
    }

    private void boot() throws InterruptedException {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Host.startNext(StabilityRecordService.class);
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
            Files.write(new File(dir, name).toPath(), name.getBytes());
        }
    }
}
