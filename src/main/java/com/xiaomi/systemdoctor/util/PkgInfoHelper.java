/*
 * Looks up display labels, icons and package names through PackageManager, turning lookup failures
 * into a fallback value instead of an exception.
 */
package com.xiaomi.systemdoctor.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

public class PkgInfoHelper {
    
    /**
     * An uninstalled package yields the package name itself as its label.
     */
    public static String getAppName(Context context, String packageName) {
        String label;
        try {
            PackageManager pkgManager = context.getPackageManager();
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, 0);
            label = appInfo.loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            label = packageName;
        }
        return label;
    }

    /**
     * Returns null when the package is not installed.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        Drawable icon = null;
        try {
            PackageManager pkgManager = context.getPackageManager();
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(packageName, 0);
            icon = appInfo.loadIcon(context.getPackageManager());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * getNameForUid returns null for a UID with no package, and any exception is swallowed, so
     * callers must handle null.
     */
    public static String getPkgNameFromUID(Context context ,int uid) {
        String strPkgName = null;
        try {
            PackageManager pkgManager = context.getPackageManager();
            strPkgName = pkgManager.getNameForUid(uid);
            
        } catch (Exception e) {

        }
        return strPkgName;
    }

    public static String getLableFromUID(Context context ,int uid) {
        String lable = null;
        try {
            PackageManager pkgManager = context.getPackageManager();
            String strPkgName = pkgManager.getNameForUid(uid);
            // For a shared UID, getNameForUid gives "sharedUserName:uid", so
            // "android.uid.system:1000" is cut to "android.uid.system" before getAppName, which
            // falls back to that string when no package has that name. An unknown UID gives null;
            // the resulting NullPointerException is caught, and null is returned.
            if(strPkgName.contains(":")){
                strPkgName = strPkgName.substring(0, strPkgName.indexOf(":"));
            }
            lable = getAppName(context,strPkgName); 
        } catch (Exception e) {

        }
        return lable;
    }
}
