/*
 * Shared test helpers for reaching a tab's screen. start builds MainActivity and accepts consent,
 * and open selects a tab by title and looks up its fragment; both end with settle, which drains
 * background loopers and the main looper in turn. advance moves main-looper time forward before
 * settling. write and installApp prepare files and packages for a screen to read.
 */
package com.xiaomi.systemdoctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** Starts the app from MainActivity, opens a screen's tab and lays out device state. */
public final class Screens {
    private Screens() {
    }

    public static MainActivity start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle();
        return activity;
    }

    /** Selects the tab titled tabTitle and returns its screen (the fragment tagged with the class name). */
    public static Fragment open(MainActivity activity, int tabTitle, Class<? extends Fragment> screen) {
        ActionBar bar = activity.getActionBar();
        for (int i = 0; i < bar.getTabCount(); i++) {
            // contentEquals compares the resource string with the tab's CharSequence title; with
            // no match nothing is selected and the tag lookup can give null.
            if (activity.getString(tabTitle).contentEquals(bar.getTabAt(i).getText())) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        settle();
        return activity.getFragmentManager().findFragmentByTag(screen.getName());
    }

    /** Runs what is due now on the screens' background threads and the main thread. */
    public static void settle() {
        // Three rounds let work on a background looper post to the main looper and that reply post
        // back again; anything needing more hops stays queued.
        for (int round = 0; round < 3; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped, and the main looper is drained
                // once per round below.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            ShadowLooper.idleMainLooper();
        }
    }

    public static void advance(long millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        settle();
    }

    public static void write(String path, String text) throws IOException {
        File file = new File(path);
        // The path must name a parent directory, since getParentFile is null for a bare file name.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
    }

    /** Installs an app on the device: its package, label and uid, both ways. */
    public static void installApp(String pkg, String label, int uid) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.uid = uid;
        info.applicationInfo.nonLocalizedLabel = label;
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).installPackage(info);
        // Mapping the uid to the package, both as its package list and as its name, lets lookups
        // by uid find the app as well as lookups by package.
        shadowOf(pm).setPackagesForUid(uid, pkg);
        shadowOf(pm).setNameForUid(uid, pkg);
    }
}
