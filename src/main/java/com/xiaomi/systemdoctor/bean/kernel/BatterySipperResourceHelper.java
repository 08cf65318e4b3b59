/*
 * Turns a BatterySipperTemp into an icon and a readable label by normalizing its trimmed name into
 * a category key. Names starting with "Uid" become the APP key and names starting with "USER"
 * become the USER key; every other name must match one of the fixed keys exactly. For APP entries
 * the uid is parsed from the text after the fourth character and resolved through PkgInfoHelper.
 * Uid 0 and Process.SYSTEM_UID map to the kernel and system label strings instead. getIcon then
 * passes that result to getAppIcon, which checks two fixed labels before asking PkgInfoHelper for
 * an icon.
 */
package com.xiaomi.systemdoctor.bean.kernel;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Process;

import com.xiaomi.systemdoctor.AppContext;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.base.BatterySipperTemp;
import com.xiaomi.systemdoctor.util.PkgInfoHelper;

public class BatterySipperResourceHelper {

    private final static String TAG = BatterySipperResourceHelper.class.getSimpleName();

    /**
     * Fallback label that getDisplayName returns when the name matches no case; getLableName uses
     * its own "un_known" literal instead.
     */
    public static final String UNKNOWN_NAME = "unknown";

    public static Drawable getIcon(Context context, BatterySipperTemp sipper) {
        Drawable icon = null;

        // Prefix checks collapse per-entry names into one switch key, e.g. "Uid_10023" becomes
        // "APP" and "USER:0" becomes "USER".
        String name = sipper.getName().trim();
        if (name.startsWith("Uid")) {
            name = "APP";
        } else if (name.startsWith("USER")) {
            name = "USER";
        }

        // There is no default branch, so a name matching no case returns a null icon.
        switch (name) {
            case "IDLE":
                icon = context.getResources().getDrawable(R.drawable.power_consume_idle);
                break;
            case "CELL":
                icon = context.getResources().getDrawable(R.drawable.power_consume_signal);
                break;
            case "PHONE":
                icon = context.getResources().getDrawable(R.drawable.power_consume_call);
                break;
            case "WIFI":
                icon = context.getResources().getDrawable(R.drawable.power_consume_wifi);
                break;
            case "BLUETOOTH":
                icon = context.getResources().getDrawable(R.drawable.power_consume_bluetooth);
                break;
            case "SCREEN":
                icon = context.getResources().getDrawable(R.drawable.power_consume_screen);
                break;

            // Flashlight entries reuse the display drawable rather than a dedicated one.
            case "FLASHLIGHT":
                icon = context.getResources().getDrawable(R.drawable.power_consume_display);
                break;
            case "CAMERA":
                icon = context.getResources().getDrawable(R.drawable.power_consume_camera);
                break;
            // UNACCOUNTED, OVERCOUNTED and OTHER all resolve to the same "other" drawable.
            case "UNACCOUNTED":
                icon = context.getResources().getDrawable(R.drawable.power_consume_other);
                break;
            case "OVERCOUNTED":
                icon = context.getResources().getDrawable(R.drawable.power_consume_other);
                break;
            case "OTHER":
                icon = context.getResources().getDrawable(R.drawable.power_consume_other);
                break;
            case "APP":
                // Parses the "Uid_" suffix; a malformed name throws here
                int uid = Integer.parseInt(sipper.getName().trim()
                        .substring(4));
                // For uid 0 or Process.SYSTEM_UID this yields a label string rather than a package
                // name, which getAppIcon then compares against its two fixed labels.
                String pkgName = getPkgName(context, sipper);
                // getPkgName returns null for a negative uid, and the icon then stays null.
                if (pkgName != null) {
                    icon = getAppIcon(context, pkgName);
                }
                break;
            // USER entries reuse the Wi-Fi drawable.
            case "USER":
                icon = context.getResources().getDrawable(R.drawable.power_consume_wifi);
                break;
        }

        return icon;
    }

    /**
     * Uses the same key normalization as getIcon, but resolves string resources instead of
     * drawables and falls back to UNKNOWN_NAME.
     */
    public static String getDisplayName(Context context, BatterySipperTemp sipper) {
        String name = sipper.getName().trim();
        if (name.startsWith("Uid")) {
            name = "APP";
        } else if (name.startsWith("USER")) {
            name = "USER";
        }

        String displayName = UNKNOWN_NAME;
        switch (name) {
            case "IDLE":

                displayName = context.getString(R.string.power_idle);
                break;
            case "CELL":
                displayName = context.getString(R.string.power_cell);
                break;
            case "PHONE":
                displayName = context.getString(R.string.power_phone);
                break;
            case "WIFI":
                displayName = context.getString(R.string.power_wifi);
                break;
            case "BLUETOOTH":
                displayName = context.getString(R.string.power_bluetooth);
                break;
            case "SCREEN":
                displayName = context.getString(R.string.power_screen);
                break;
            case "FLASHLIGHT":
                displayName = context.getString(R.string.power_flashlight);
                break;
            case "CAMERA":
                displayName = context.getString(R.string.power_camera);
                break;
            case "UNACCOUNTED":
                displayName = context.getString(R.string.power_unaccounted);
                break;
            case "OVERCOUNTED":
                displayName = context.getString(R.string.power_overcounted);
                break;
            case "OTHER":
                displayName = context.getString(R.string.power_consume_other);
                break;
            case "APP":
                // App labels come from the uid rather than from a fixed resource, so each app gets
                // its own name.
                displayName = getLableName(context, sipper);
                break;
            case "USER":
                displayName = context.getString(R.string.power_user);
                break;
        }

        return displayName;
    }


    /**
     * Expects a name like "Uid_10023", where substring(4) gives "10023". A non-numeric suffix
     * throws NumberFormatException to the caller, and a name shorter than four characters throws
     * StringIndexOutOfBoundsException.
     */
    public static String getLableName(Context context, BatterySipperTemp sipper) {
        String appName = "un_known";
        int uid = Integer.parseInt(sipper.getName().trim()
                .substring(4));
        // A negative uid, e.g. from "Uid_-1", skips the lookup and keeps "un_known".
        if (uid >= 0) {
            switch (uid) {
                case 0:
                    appName = getString(R.string.process_kernel_label);
                    break;
                // Process.SYSTEM_UID is the Android system uid (1000), so it gets the system label
                // instead of a package lookup.
                case Process.SYSTEM_UID:
                    appName = getString(R.string.process_system_label);
                    break;
                default:
                    appName = PkgInfoHelper.getLableFromUID(context, uid);
            }
        }
        return appName;
    }

    /**
     * Parses the uid the same way as getLableName, but returns null instead of a placeholder when
     * the uid is negative.
     */
    public static String getPkgName(Context context, BatterySipperTemp sipper) {
        String pkgName = null;
        int uid = Integer.parseInt(sipper.getName().trim()
                .substring(4));
        if (uid >= 0) {
            switch (uid) {
                case 0:
                    pkgName = getString(R.string.process_kernel_label);
                    break;
                case Process.SYSTEM_UID:
                    pkgName = getString(R.string.process_system_label);
                    break;
                default:
                    pkgName = PkgInfoHelper.getPkgNameFromUID(context, uid);
            }
        }
        return pkgName;
    }

    /**
     * Any exception during lookup is printed and swallowed, so the caller gets null rather than a
     * failure.
     */
    public static Drawable getAppIcon(Context context, String pkgName) {
        Drawable appIcon = null;
        try {
            // These two literals are matched exactly; only names that differ from both go on to a
            // real package icon lookup.
            if ("Android OS".equals(pkgName)) {
                appIcon = context.getResources().getDrawable(
                        R.drawable.power_consume_system);

            } else if ("Android 系统".equals(pkgName)) {
                appIcon = context.getResources().getDrawable(
                        R.drawable.power_consume_other);
            } else {
                appIcon = PkgInfoHelper.getAppIcon(context, pkgName);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    /**
     * Resolves strings through AppContext, so the uid helpers need no Context for their fixed
     * labels.
     */
    private static String getString(int id){
        return AppContext.getResString(id);
    }

}
