package com.xiaomi.systemdoctor.bugreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.xiaomi.systemdoctor.bean.base.BugreportUtils;
import com.xiaomi.systemdoctor.stubs.DumpstateStandIn;
import com.xiaomi.systemdoctor.stubs.UploadServers;
import com.xiaomi.systemdoctor.util.Globals;
import com.xiaomi.systemdoctor.util.Utils;

import example.fds.FdsServer;

import host.Host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class BugreportCollectServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();
    /**
     * The draft whose text, diagnosis, every packed zip must hold as power_diagnose_result.log.
     */
    private final File draft = new File(Globals.DRAFT_BOX_PATH, "power_diagnose_result.log");
    private DumpstateStandIn dumpstate;
    private FdsServer fds;
    private UploadServers servers;

    @Before
    public void setUp() throws Exception {
        // Both boxes are created and emptied first, so outbox listings start empty in every test.
        for (String box : new String[] {Globals.DRAFT_BOX_PATH, Globals.OUT_BOX_PATH}) {
            new File(box).mkdirs();
            Utils.discardDraft(box);
        }
        Files.writeString(draft.toPath(), "diagnosis");
        dumpstate = new DumpstateStandIn();
        fds = new FdsServer();
        servers = new UploadServers(fds, app);
    }

    @After
    public void tearDown() throws Exception {
        dumpstate.close();
        fds.close();
    }

    @Test
    public void reportIsDumpedPackedUploadedOnceAndFiledAsFeedback() throws Exception {
        consent();
        wifi();
        AccountManager am = AccountManager.get(app);
        Account account = new Account("10001", "com.xiaomi");
        am.addAccountExplicitly(account, null, null);
        // An account of type com.xiaomi with a token for miuifeedbackapi, given as a
        // comma-separated pair.
        am.setAuthToken(account, "miuifeedbackapi", "token1,MDEyMzQ1Njc4OWFiY2RlZg==");

        BugreportUtils.catchBugReport(app, 117, 0, true);
        // runUntilStopped must return true, meaning the service stopped within 60 s.
        assertTrue(host.runUntilStopped(60000));

        assertEquals(1, servers.queries.size());
        // Exactly one query and one PUT: the report is uploaded once, and its object key carries
        // the feedback prefix and suffix.
        assertEquals(1, fds.requests.stream().filter(r -> r.startsWith("PUT ")).count());
        String object = fds.objects.keySet().iterator().next();
        assertTrue(object, object.startsWith("loganalysis/systemdoctor/") && object.endsWith("-system_doctor_feedback.zip"));
        Map<String, String> zip = unzip(fds.objects.get(object));
        assertEquals("diagnosis", zip.remove("power_diagnose_result.log"));
        // With the draft entry removed, the one entry left is the dump, named bugreport_ and
        // starting with the dumpstate header.
        String dump = zip.values().iterator().next();
        assertTrue(zip.keySet().iterator().next().startsWith("bugreport_") && dump.startsWith("== dumpstate: "));
        // After a successful upload the outbox is empty.
        assertArrayEquals(new String[0], new File(Globals.OUT_BOX_PATH).list());

        assertEquals(1, servers.feedback.size());
        long id = servers.feedback.keySet().iterator().next();
        // One feedback record of problem type 13, and one follow-up that points at it by id, whose
        // logFile ends with a blank line and the object key.
        assertEquals("13", servers.feedback.get(id).getString("problemType"));
        assertEquals(1, servers.followUps.size());
        JSONObject followUp = servers.followUps.get(0);
        assertEquals(id, followUp.getLong("feedbackId"));
        assertTrue(followUp.getString("logFile").endsWith("\n\n/" + object));
    }

    @Test
    public void nightWifiReportIsSplicedIntoTheFileStoreBesideTheQueryAndFeedbackServers() throws Exception {
        consent();
        wifi();
        BugreportUtils.catchBugReport(app, request(108, "type", "wifi"));
        assertTrue(host.runUntilStopped(60000));

        // Type 108 with type wifi goes straight to the file store under nightsubsysawake; the
        // query server is never asked.
        assertEquals(0, servers.queries.size());
        String object = fds.objects.keySet().iterator().next();
        assertTrue(object, object.startsWith("loganalysis/nightsubsysawake/") && object.endsWith("-night_subsys_awake_wifi.zip"));
        assertEquals("diagnosis", unzip(fds.objects.get(object)).get("power_diagnose_result.log"));
        assertArrayEquals(new String[0], new File(Globals.OUT_BOX_PATH).list());
    }

    @Test
    public void refusedRequestsDoNothingAndTheServiceStops() throws Exception {
        // no consent yet
        assertRefused(request(117, "systemdoctorFlag", 0));
        consent();
        wifi();
        // With consent and Wi-Fi in place, each of these bundles must be refused on its type and
        // fields alone.
        assertRefused(request(98, "systemdoctorFlag", 0));
        assertRefused(request(103, "bugreportFlag", 4));
        assertRefused(request(105, "bugreportVariant", "a/b"));
        assertRefused(request(108, "type", "bluetooth"));
        assertRefused(request(108, "timestamp", 1)); // no type
        assertRefused(request(117, "systemdoctorFlag", 1));
    }

    @Test
    public void withoutWifiTheZipStaysInTheOutboxWhichKeepsAtMostFive() throws Exception {
        consent();
        File[] old = new File[5];
        // Five old zips dated 1,000,000 ms apart, old0 the oldest.
        for (int i = 0; i < old.length; i++) {
            old[i] = new File(Globals.OUT_BOX_PATH, "old" + i + ".zip");
            Files.writeString(old[i].toPath(), "zip");
            old[i].setLastModified(1000000L * (i + 1));
        }

        // wifi() is not called here, so there is no active network and the new zip stays in the
        // outbox.
        BugreportUtils.catchBugReport(app, 117, 0, false);
        assertTrue(host.runUntilStopped(60000));

        assertEquals(0, servers.queries.size());
        assertEquals(0, fds.requests.size());
        // Adding the new zip evicts the oldest, old0, so five remain; the new name sorts ahead of
        // the old ones.
        assertFalse(old[0].exists());
        String[] outbox = new File(Globals.OUT_BOX_PATH).list();
        Arrays.sort(outbox);
        assertEquals(5, outbox.length);
        assertTrue(outbox[0], outbox[0].endsWith("-system_doctor_feedback.zip"));
        assertEquals("old1.zip", outbox[1]);
    }

    @Test
    public void tcpDumpReportPacksTheDiagnoseLogOnceBesideTheCapture() throws Exception {
        consent();
        File pcap = new File("/sdcard/MIUI/debug_log/common/tcpdump.pcap0");
        pcap.getParentFile().mkdirs();
        Files.writeString(pcap.toPath(), "capture");
        // No network is set, so the zip is left in the outbox where it can be read.
        Bundle request = request(105, "bugreportVariant", "wifi");
        request.putBoolean("collectTCPDump", true);

        BugreportUtils.catchBugReport(app, request);
        assertTrue(host.runUntilStopped(60000));

        File[] outbox = new File(Globals.OUT_BOX_PATH).listFiles();
        assertEquals(1, outbox.length);
        Map<String, String> zip = unzip(Files.readAllBytes(outbox[0].toPath()));
        assertEquals("diagnosis", zip.get("power_diagnose_result.log"));
        // The capture goes in under its base name beside the diagnose log entry.
        assertEquals("capture", zip.get("tcpdump.pcap0"));
    }

    /**
     * Query and request counts add up across calls within one test, so any earlier refusal that
     * reached a server fails every later check too; the draft must still exist.
     */
    private void assertRefused(Bundle request) throws Exception {
        BugreportUtils.catchBugReport(app, request);
        assertTrue(host.runUntilStopped(10000));
        assertTrue(draft.exists());
        assertArrayEquals(new String[0], new File(Globals.OUT_BOX_PATH).list());
        assertEquals(0, servers.queries.size() + fds.requests.size());
    }

    private static Bundle request(int type, String key, Object value) {
        Bundle bundle = new Bundle();
        bundle.putInt("bugreportTypeID", type);
        // Integer values go in as ints and anything else is cast to String, so other value types
        // throw ClassCastException.
        if (value instanceof Integer) {
            bundle.putInt(key, (Integer) value);
        } else {
            bundle.putString(key, (String) value);
        }
        return bundle;
    }

    /** The user confirms the app's upload-consent dialog. */
    private void consent() {
        // A plain Activity hosts the dialog; idling after the click runs whatever the click
        // posted.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Utils.showSubmitDialog(activity);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void wifi() {
        // A connected Wi-Fi network reported as the active one.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static Map<String, String> unzip(byte[] bytes) throws Exception {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            // Entries map name to UTF-8 text; a repeated name keeps its last content.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }
}
