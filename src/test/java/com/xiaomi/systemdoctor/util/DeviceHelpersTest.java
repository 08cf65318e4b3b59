/*
 * Covers a set of device utilities under Robolectric. These are thermal zone parsing under
 * /sys/class/thermal, system property and user lookups, package label lookup by uid, binder calls
 * answered by McdService and NetPolicyService, the report JSON with the user-center toast, and the
 * feedback URL Globals picks when a marker file exists. Each test builds the files or shadow state
 * it reads. The last test loads Globals in a child-first class loader, because its static fields
 * are fixed once, when the class loads.
 */
package com.xiaomi.systemdoctor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.xiaomi.systemdoctor.Screens;
import com.xiaomi.systemdoctor.stubs.McdService;
import com.xiaomi.systemdoctor.stubs.NetPolicyService;
import com.xiaomi.systemdoctor.util.concurrent.NetWorkDumpInfoHelper;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = McdService.Registry.class)
public class DeviceHelpersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void thermalZonesGiveTheirTemperaturesButBatteryAndSocZones() throws Exception {
        // Removes zones left by earlier runs so only the five written here are read.
        File[] old = new File("/sys/class/thermal").listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            FileUtil.deleteFile(old[i]);
        }
        zone(0, "cpu0-silver", "45678");
        zone(1, "battery", "30000");
        zone(2, "gpu", "38000");
        zone(3, "skin", "");
        // Index 4 is skipped, and the expected count of 4 covers only zones 0 to 3, so modem at
        // index 5 is never reported.
        zone(5, "modem", "50000");

        assertEquals(4, ThermalTempInfoHelper.getThermalZoneNums());
        Map<String, String> temps = new HashMap<>();
        // Millidegrees become degrees with one decimal: 45678 gives 45.7 and 38000 gives 38.0.
        // Battery and the empty skin reading are left out.
        temps.put("cpu0-silver", "45.7");
        temps.put("gpu", "38.0");
        assertEquals(temps, ThermalTempInfoHelper.getThermalZoneTemps());
    }

    @Test
    public void platformLookupsGoThroughReflection() {
        SystemPropertiesReflect.set("persist.sys.doctor.level", "3");
        assertEquals("3", SystemPropertiesReflect.get("persist.sys.doctor.level"));
        assertEquals(3, SystemPropertiesReflect.getInt("persist.sys.doctor.level", -1));
        // getBoolean on an unset key returns the given default.
        assertTrue(SystemPropertiesReflect.getBoolean("persist.sys.doctor.unset", true));
        assertEquals(0, UserHandle.myUserId());
        assertEquals(100000, UserHandle.PER_USER_RANGE);

        Screens.installApp("com.example.shared", "Shared", 10050);
        // The uid name carries a :10050 suffix, yet the label still resolves to the installed
        // app's.
        shadowOf(app.getPackageManager()).setNameForUid(10050, "com.example.shared:10050");
        assertEquals("Shared", PkgInfoHelper.getLableFromUID(app, 10050));
        // A package that is not installed yields a null icon rather than an exception.
        assertNull(PkgInfoHelper.getAppIcon(app, "com.example.absent"));
    }

    @Test
    public void deviceServicesAnswerTheirBinderCalls() throws Exception {
        McdService mcd = McdService.install();
        NetPolicyService netpolicy = new NetPolicyService();
        netpolicy.uidPolicies.put(10042, 1);
        // Registers the policy service under its name so that the network dump can read uid
        // policies from it.
        McdService.install(NetPolicyService.NAME, netpolicy);

        new File("/data/data").mkdirs();
        NetWorkDumpInfoHelper.getInstance(app).dumpsysNetworkInfo(new String[0], "/data/data/dumpnetwork.log");
        String dump = new String(Files.readAllBytes(new File("/data/data/dumpnetwork.log").toPath()));
        // The dump must show background restriction off and the single uid policy set above.
        assertTrue(dump, dump.contains("Restrict background: false\nPolicy for UIDs:\n  UID=10042 policy=1\n"));

        assertFalse(OctVmNativeProxy.local_dns_reload());
        assertFalse(OctVmNativeProxy.local_dns_enable("dns.example"));
        assertTrue(OctVmNativeProxy.local_dns_enable("127.0.0.1"));
        assertTrue(OctVmNativeProxy.local_dns_reload());
        assertTrue(OctVmNativeProxy.local_dns_disable());
        assertEquals(null, mcd.dnsServer);
        assertEquals(1, mcd.dnsReloads);
        assertEquals(0, OctVmNativeProxy.set_memory_mode(2));
        // Each app event is recorded per uid as the event name, the package and the pid.
        assertEquals(0, OctVmNativeProxy.application_focused("com.example.music", 1234, 10042));
        assertEquals(0, OctVmNativeProxy.application_started_bg("com.example.sync", 1300, 10043));
        assertEquals(2, mcd.memoryMode);
        assertEquals("focused com.example.music 1234", mcd.appStates.get(10042));
        assertEquals("started_bg com.example.sync 1300", mcd.appStates.get(10043));
    }

    @Test
    public void reportDataAndTheAnonymousUserToast() throws Exception {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setNetworkOperatorName("Example Mobile");
        shadowOf(tm).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        // Operator name and phone type come from the telephony shadow, and appId echoes the second
        // argument. With false as the third argument, no uuid key is written.
        JSONObject report = ReportBasicData.writeToJson(app, 1000, false);
        assertEquals("Example Mobile", report.getString("networkName"));
        assertEquals(TelephonyManager.PHONE_TYPE_GSM, report.getInt("phoneType"));
        assertEquals(1000, report.getInt("appId"));
        assertFalse(report.has("uuid"));

        // With 7 as the id no toast appears; with 0 the reminder toast is shown.
        UIHelper.showUserCenter(app, 7, "匿名");
        ShadowLooper.idleMainLooper();
        assertEquals(0, ShadowToast.shownToastCount());
        UIHelper.showUserCenter(app, 0, "匿名");
        ShadowLooper.idleMainLooper();
        assertEquals("提醒你，该用户为非会员", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void testFeedbackMarkerTakesTheTestDomain() throws Exception {
        File marker = new File("/sdcard/MIUI/debug_log/com.miui.bugreport/test_feedback");
        marker.getParentFile().mkdirs();
        // The marker must exist before Globals is loaded, because its value is read during static
        // initialisation.
        marker.createNewFile();
        // Globals loaded afresh, first, on this non-user build.
        ClassLoader fresh = new URLClassLoader(new URL[]{new File("target/classes").toURI().toURL()},
                getClass().getClassLoader()) {
            // Child-first for Globals and any class whose name starts with it, such as nested
            // classes, so their static initializers run again. Every other class is delegated to
            // the parent.
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    // Checking findLoadedClass first avoids defining the same class twice in this
                    // loader, which would throw a LinkageError.
                    Class<?> c = findLoadedClass(name);
                    return c != null ? c : name.startsWith(Globals.class.getName()) ? findClass(name)
                            : super.loadClass(name, resolve);
                }
            }
        };
        // Passing true runs the static initializer now, while the marker exists. The marker is
        // deleted right after so that no other test sees it.
        Class<?> globals = Class.forName(Globals.class.getName(), true, fresh);
        marker.delete();
        assertEquals("http://feedback.vendor.example/feedback/api/v2/feedbackdata",
                globals.getField("FEEDBACK_URL_V2").get(null));
    }

    private static void zone(int i, String type, String milliDegrees) throws Exception {
        File zone = new File("/sys/class/thermal/thermal_zone" + i);
        zone.mkdirs();
        // Both files end in a newline, as sysfs reads do, so the parser has to trim it.
        Files.write(new File(zone, "type").toPath(), (type + "\n").getBytes());
        Files.write(new File(zone, "temp").toPath(), (milliDegrees + "\n").getBytes());
    }
}
