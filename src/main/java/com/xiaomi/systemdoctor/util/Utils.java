/*
 * Static helpers for a diagnostics app that gathers report files, packs them into zip archives in
 * draft and outbox directories, tags them with device identity, and sends or uploads them. File
 * helpers create, count, trim, zip, unzip, gzip, copy and move report files; many of them launch
 * shell commands through Runtime.exec without waiting for them. Identity helpers read system
 * properties, the IMEI and the serial number and hash them with MD5, and the upload helpers build
 * signed query strings and object paths from those values. Account helpers fetch tokens from
 * AccountManager and feed communicateWithFeedbackServer, which encrypts a POST and decrypts the
 * reply. Privacy consent is kept in shared preferences that needToShowDialog reads and
 * showSubmitDialog writes.
 */
package com.xiaomi.systemdoctor.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.PersistableBundle;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.xiaomi.accountsdk.account.data.ExtendedAuthToken;
import com.xiaomi.accountsdk.request.CipherException;
import com.xiaomi.accountsdk.request.RequestSecureRequest;
import com.xiaomi.accountsdk.utils.AESCoder;
import com.xiaomi.accountsdk.utils.CryptCoder;
import com.xiaomi.accountsdk.utils.ObjectUtils;
import com.xiaomi.systemdoctor.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.PatternSyntaxException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import miui.app.AlertDialog;
import miui.os.Build;
import miui.telephony.TelephonyHelper;
import miui.telephony.phonenumber.CountryCode;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The static caches below are filled lazily on first use and never cleared, so values such as the
 * IMEI hash, the account uuid and the device URL stay fixed for the life of the process once they
 * have been computed.
 */
public class Utils {
    private static final String TAG = "SystemDoctor_" + Utils.class.getSimpleName();
    private static final String RESULT = "result";
    private static final int RESULT_SUCCESS = 1;
    /**
     * Cached account uuid filled by loginMiliao; while it stays null, every getXiaomiAccountName
     * call tries to log in again.
     */
    private static String mMiliaoAccount = null;
    private static final int S_UPLOADED = 0;

    /**
     * Cache for getKLOIMEIMD5; once it is set, even to the empty string, it is never recomputed.
     */
    private static String sKLOIMEIMD5 = null;
    /**
     * Cache for the double MD5 of the IMEI used as the CCPVER header; it stays null until
     * generateHeader succeeds once.
     */
    private static String sIMEIMD5 = null;
    private static final int E_NETWORK = -1;
    /**
     * Products whose serial number comes from the ro.boot.cpuid property instead of
     * /proc/serial_num; matching is case-insensitive against Build.PRODUCT.
     */
    private static final String[] newProducts = {"jason", "polaris", "nitrogen",
        "sirius", "beryllium", "dipper"};

    /**
     * Lookup table used by byteToHexString, indexed by a nibble value from 0 to 15.
     */
    private static final String[] hexDigits = {
        "0", "1", "2", "3", "4", "5", "6", "7",
        "8", "9", "a", "b", "c", "d", "e", "f"};

    /**
     * Lazily built by getDeviceIDURL; the empty initial value is what marks it as not yet built.
     */
    private static String sDeviceIDURL = "";

    /**
     * Returns true unless the not_prompt flag both exists and is true, so the consent dialog keeps
     * appearing until the user ticks the checkbox in showSubmitDialog.
     */
    public static boolean needToShowDialog(Context ctx) {
        return !PreferenceUtils.isExists(ctx,
            "systemdoctor_privacy_settings",
            "not_prompt")
            || !PreferenceUtils.getBooleanValue(ctx,
            "systemdoctor_privacy_settings", "not_prompt", false);
    }

    /**
     * Shows the upload consent dialog. Either button stores the choice in allow_upload, and the
     * checkbox state decides whether needToShowDialog will ask again.
     */
    public static void showSubmitDialog(final Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(
            ctx, miui.R.style.Theme_Light_Dialog_Alert);
        builder.setTitle(R.string.submit_dialog_title);
        builder.setMessage(R.string.submit_dialog_content);
        // This checkbox state is read back in both click handlers through AlertDialog.isChecked,
        // which is why the handlers cast the DialogInterface to the MIUI AlertDialog.
        builder.setCheckBox(true,
            ctx.getResources().getString(R.string.bugreport_dialog_not_show_again));

        builder.setNegativeButton(R.string.submit_dialog_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog,
                final int which) {
                // if cancel then set allow_upload to false and set not prompt.
                PreferenceUtils.setBooleanValue(ctx,
                    "systemdoctor_privacy_settings", "allow_upload",
                    false);
                // not_prompt follows the checkbox, so cancelling without ticking it still records
                // allow_upload as false but lets the dialog appear again next time.
                PreferenceUtils.setBooleanValue(ctx,
                    "systemdoctor_privacy_settings", "not_prompt",
                    ((AlertDialog)dialog).isChecked());
            }

        });
        builder.setPositiveButton(R.string.submit_dialog_confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(
                final DialogInterface dialog,
                final int which) {
                // if confirm then set allow_upload to true and set not prompt.
                PreferenceUtils.setBooleanValue(ctx,
                    "systemdoctor_privacy_settings", "allow_upload",
                    true);
                PreferenceUtils.setBooleanValue(ctx,
                    "systemdoctor_privacy_settings", "not_prompt",
                    ((AlertDialog)dialog).isChecked());
            }

        });
        // Nothing is written to preferences if the dialog is dismissed without pressing a button,
        // so the previous allow_upload value stays in place.
        builder.create().show();
    }


    /**
     * Blocking lookup of an auth token for the first account of the given type. Returns the empty
     * string when no such account exists, when the future or bundle is null, or when any exception
     * occurs, since all failures are caught and logged.
     */
    public static String getServiceToken(Context context, String account, String serviceName) {
        String serviceToken = "";
        // The second argument is passed to getAccount as an account type, not an account name.
        Account acc = getAccount(context, account);
        if (acc != null) {
            try {
                AccountManager am = AccountManager.get(context);
                AccountManagerFuture<Bundle> future = am.getAuthToken(acc, serviceName,
                    null, false, null, null);
                if (future != null) {
                    // AccountManagerFuture.getResult blocks until the token is ready, so this
                    // method must not run on the main thread; the exception that would cause is
                    // swallowed by the catch below.
                    Bundle bundle = future.getResult();
                    if (bundle != null) {
                        serviceToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "getServiceToken", e);
            }
        }
        return serviceToken;
    }


    public static String getDraftPath() {
        return Globals.DRAFT_BOX_PATH;
    }
    public static String getOutboxPath() {
        return Globals.OUT_BOX_PATH;
    }

    public static String getSubsysReportDraftPath() {
        return Globals.SUBSYS_REPORT_DRAFT_BOX_PATH;
    }

    public static String getSubsysImageDownloadPath() {
        return "/data/system/whetstone";
    }

    public static String getSubsysReportOutboxPath() {
        return Globals.SUBSYS_REPORT_OUT_BOX_PATH;
    }

    public static String getSubsysReportOutboxTgzPath() {
        return Globals.SUBSYS_REPORT_OUT_BOX_PATH_TGZ;
    }

    public static String getSubsysReportOriginalPath() {
        return "/sdcard/ramdump";
    }



    /**
     * Creates the cache, draft and outbox directories if missing; the boolean results of
     * createPath are ignored.
     */
    public static void initDirs() {
        createPath("/data/data/com.xiaomi.systemdoctor/cache");
        createPath(getDraftPath());
        createPath(getOutboxPath());
    }

    /**
     * Returns true only when the directory was missing and mkdirs created it; an existing path and
     * a failed creation both give false.
     */
    private static boolean createPath(final String filePath) {
        File path = new File(filePath);
        boolean ret = false;
        if (!path.exists()) {
            ret = path.mkdirs();
        }
        return ret;
    }

    /**
     * Deletes the direct children of the draft directory; a child that is a non-empty directory
     * fails to delete and is only logged.
     */
    public static void discardDraft() {
        File draftDir = new File(getDraftPath());
        // listFiles is called again in the loop below, so the null check guards only the first
        // call; both return null for a path that is not a listable directory.
        if (draftDir.exists() && draftDir.listFiles() != null) {
            for (File file : draftDir.listFiles()) {
                Log.d(TAG, "discardDraft delete:" + file);
                if (!file.delete()) {
                    Log.d(TAG, "discardDraft Failed to execute: delete "
                        + file);
                }
            }
        }
    }

    /**
     * Removes a single file if it exists; a failed delete is logged and not reported to the
     * caller.
     */
    public static void discardFile(final String path) {
        File file = new File(path);
        if (file.exists()) {
            logD(TAG, "discardFile delete:" + file);
            if (!file.delete()) {
                logD(TAG, "discardFile Failed to execute: delete "
                    + file);
            }
        }
    }

    /**
     * Same as the no-argument discardDraft but for any directory, logging each file size before
     * deletion.
     */
    public static void discardDraft(final String path) {
        File draftDir = new File(path);
        if (draftDir.exists() && draftDir.listFiles() != null) {
            for (File file : draftDir.listFiles()) {
                logD(TAG, "discardDraft delete:" + file + ",length:" + file.length());
                if (!file.delete()) {
                    logD(TAG, "discardDraft Failed to execute: delete "
                        + file);
                }
            }
        }
    }

    /**
     * Counts files in the outbox whose trimmed, lowercased name ends in .zip, so "A.ZIP " counts
     * while other files are ignored; a missing or unreadable directory gives 0.
     */
    public static int getOutboxCount() {
        File path = new File(getOutboxPath());
        if (path.exists()) {
            FileFilter filter = new FileFilter() {
                public boolean accept(final File pathname) {
                    // Lowercasing uses the default locale, so the match is on the literal suffix
                    // after locale-sensitive case conversion.
                    return pathname.getName().trim().toLowerCase().endsWith(".zip");
                }
              };
            if (path.listFiles(filter) != null) {
                return path.listFiles(filter).length;
            }
        }
        return 0;
    }

    /**
     * Path-taking variant of the outbox counter with the same .zip filter and the same 0 result
     * for missing or unreadable directories.
     */
    public static int getOutboxCount(final String outboxPath) {
        File path = new File(outboxPath);
        if (path.exists()) {
            FileFilter filter = new FileFilter() {
                public boolean accept(final File pathname) {
                    return pathname.getName().trim().toLowerCase().endsWith(".zip");
                }
              };
            if (path.listFiles(filter) != null) {
                return path.listFiles(filter).length;
            }
        }
        return 0;
    }

    public static boolean isFile(final String path) {
        File file = new File(path);
        return file.isFile();
    }

    public static boolean isDirectory(final String path) {
        File file = new File(path);
        return file.isDirectory();
    }
    /**
     * True only for an existing directory that lists with zero entries; a plain file, a missing
     * path or a directory that cannot be listed all give false.
     */
    public static boolean isDirectoryEmpty(final String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null && files.length == 0) {
                return true;
            }
        }
        return false;
    }
    /**
     * Because isDirectoryEmpty returns false when listing fails, an unreadable directory is
     * reported here as not empty.
     */
    public static boolean isDirectoryNotEmpty(final String path) {
        return isDirectory(path) && !isDirectoryEmpty(path);
    }

    /**
     * Runs only when the outbox holds more zips than Globals.MAX_REPORT_SIZE. One pass deletes
     * every non-zip entry and exactly one zip, the one with the smallest lastModified; for
     * example, with a limit of 10 and 12 zips, one call leaves 11.
     */
    public static void checkOutboxSize() {
        if (getOutboxCount() > Globals.MAX_REPORT_SIZE) {
            long oldest = 0;
            File[] list;
            File oldestFile = null;
            list = new File(getOutboxPath()).listFiles();

            if (list != null) {
                for (File file : list) {
                    if (file.getName().trim().toLowerCase().endsWith(".zip")) {
                        // The null check makes the first zip the starting candidate, so the
                        // initial 0 in oldest never wins a comparison; on equal timestamps the
                        // earlier listed file is kept as oldest.
                        if (oldestFile == null
                            || oldest > file.lastModified()) {
                            oldestFile = file;
                            oldest = file.lastModified();
                        }
                    } else {
                        // Any non-zip entry is removed as soon as the count exceeds the limit,
                        // even though it did not contribute to the count.
                        Log.d(TAG, "checkOutboxSize not end with zip delete:" + file);
                        file.delete();
                    }
                }

                // Only one archive is removed per call, so callers trimming a large excess must
                // call repeatedly.
                if (oldestFile != null) {
                    Log.d(TAG, "checkOutboxSize oldestFile delete:" + oldestFile);
                    oldestFile.delete();
                }
            }
        }
    }

    /**
     * Same trimming rule as the no-argument version but for an arbitrary directory and limit; for
     * example, with maxCount 3 and 5 zips in path, one call deletes the oldest zip and all non-zip
     * entries.
     */
    public static void checkOutboxSize(final String path, final int maxCount) {
        if (getOutboxCount(path) > maxCount) {
            long oldest = 0;
            File[] list;
            File oldestFile = null;
            list = new File(path).listFiles();

            if (list != null) {
                for (File file : list) {
                    if (file.getName().trim().toLowerCase().endsWith(".zip")) {
                        if (oldestFile == null
                            || oldest > file.lastModified()) {
                            oldestFile = file;
                            oldest = file.lastModified();
                        }
                    } else {
                        Log.d(TAG, "checkOutboxSize not end with zip delete:" + file);
                        file.delete();
                    }
                }
            }

            if (oldestFile != null) {
                Log.d(TAG, "checkOutboxSize oldestFile delete:" + oldestFile);
                oldestFile.delete();
            }
        }
    }

    /**
     * Returns true for any connected active network that the system reports as unmetered, so an
     * unmetered non-Wi-Fi link also counts and a metered Wi-Fi does not.
     */
    public static boolean isWifiConnected(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(
            Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() && !cm.isActiveNetworkMetered();
    }

    public static String getEncryptedIMEI(final Context context) {
        return "";
    }

    /**
     * Reads the device id through the MIUI telephony helper and maps null or empty to the empty
     * string, so callers never receive null.
     */
    public static String getIMEI() {
        String imei = TelephonyHelper.getInstance().getDeviceId();
        if (TextUtils.isEmpty(imei)) {
            imei = "";
        }
        return imei;
    }

    /**
     * Reads ro.serialno, falling back to the empty string when the property is unset.
     */
    public static String getSerialNo() {
        return SystemProperties.get("ro.serialno", "");
    }

    /**
     * Returns the CPU id property on the listed products; on others it returns the first line of
     * /proc/serial_num that starts with "0x", trimmed. Any read failure or absence of such a line
     * yields the empty string, never null.
     */
    public static String getSerialNoForSubSys() {
        String serialNum = null;
        String product = Build.PRODUCT;
        logD(TAG, "getSerialNoForSubSys Build.PRODUCT:" + Build.PRODUCT);
        // Build.PRODUCT is compared case-insensitively, so a product named "Jason" also takes the
        // cpuid path.
        for (int i = 0; i < newProducts.length; i++) {

            if (product.equalsIgnoreCase(newProducts[i])) {
            serialNum = SystemProperties.get("ro.boot.cpuid", "");
            return serialNum;
            }
        }
        // The file is read line by line and reading stops at the first matching line; later lines
        // are never consumed.
        File tempFile = new File("/proc/serial_num");
        FileReader fileReader = null;
        BufferedReader bReader = null;
        try {
            fileReader = new FileReader(tempFile);
            bReader = new BufferedReader(fileReader);
            String line;
            while ((line = bReader.readLine()) != null) {
                // The prefix check is made on the untrimmed line, so a line with leading spaces
                // before "0x" is skipped even though it is not blank.
                if (!line.trim().isEmpty() && line.startsWith("0x")) {
                    serialNum = line.trim();
                    break;
                }
            }
        } catch (Exception e) {
            logE(TAG, "getSerialNo Exception e:" + e.getMessage());
        } finally {
            try {
                if (bReader != null) {
                    bReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception e) {
                logE(TAG, "getSerialNo finally Exception e:" + e.getMessage());
            }
        }
        // Reached when the file is missing, unreadable or has no "0x" line, so the caller always
        // gets a string.
        if (serialNum == null) {
            serialNum = "";
        }
        return serialNum;
    }


    /**
     * Turns the sub-system serial into an 8-hex-digit value with its byte pairs in reverse order.
     * For example "0x1234" loses its prefix to "1234", is left-padded to "00001234", then pairs
     * are taken from the last to the first, giving "34120000".
     */
    public static String getReversedSerialNo() {
        StringBuilder ret = new StringBuilder(getSerialNoForSubSys());
        if (ret != null) {
            try {
                if (ret.indexOf("0x") == 0) {
                    ret.delete(0, 2);
                }
                // Padding happens only when the value is shorter than 8 characters; longer values
                // are not truncated here, but only their first 8 characters are read by the pair
                // loop below.
                int delta = 8 - ret.length();
                while (delta > 0) {
                    ret.insert(0, "0");
                    delta--;
                }

                StringBuilder retp = new StringBuilder();
                // Indices 3 down to 0 pick characters 6-7, 4-5, 2-3 and 0-1, which reverses the
                // order of the four two-digit groups without changing each group.
                for (int i = 3; i >=0; i--) {
                    retp.append(ret.substring(i * 2, i * 2 + 2));
                }
                ret = retp;
            } catch (Exception e) {
                logE(TAG, "getReversedSerialNo Exception e:" + e.getMessage());
            }
        }
        logD(TAG, "getReversedSerialNo ret:" + ret.toString());
        return ret.toString();
    }


    public static String getPlatform() {
        return SystemProperties.get("ro.board.platform", "");
    }

    /**
     * Uses the default locale and time zone and millisecond precision, producing names such as
     * year-month-day-hour-minute-second-millis joined by hyphens, which sort in time order as
     * text.
     */
    public static String formatDateString(final long time) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS");
        Date date = new Date(time);

        return dateFormat.format(date);
    }

    /**
     * Builds a zero-padded stamp with the date parts separated by hyphens and the time as six
     * digits with no separators, in the default time zone.
     */
    public static String formatDateStringForFeedback(final long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(time));
        // Calendar.MONTH counts from 0, hence the +1 to get months 1 to 12.
        return String.format("%04d-%02d-%02d-%02d%02d%02d", cal.get(Calendar.YEAR),
        cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    /**
     * Writes every non-null file as a top-level entry of a new zip, replacing any existing file at
     * zipFile. Entry names are just the file names, so inputs must have distinct names; a
     * duplicate makes putNextEntry throw a ZipException that propagates out of this method.
     */
    public static void zipFiles(final Collection<File> resFileList, final File zipFile)
        throws IOException {
        logD(TAG, " systemdoctor in zipFiles" + resFileList.size());
        // The output stream is opened outside any try, so a missing parent directory throws
        // FileNotFoundException straight to the caller before any entry is written.
        ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
            new FileOutputStream(zipFile),
            Globals.BUFF_SIZE));
        for (File resFile : resFileList) {
            logD(TAG, " systemdoctor resFile:");
            if (resFile != null) {
                try {
                    logD(TAG, " systemdoctor zipFiles resFile:" + resFile);
                    // A FileNotFoundException for one input is caught and logged so the remaining
                    // files still go into the archive; other IOExceptions abort the whole call.
                    zipFile(resFile, zipout, "");
                } catch (FileNotFoundException e) {
                    Log.e(TAG, "systemdoctor zipFiles catch FileNotFoundException e msg:" + e.getMessage());
                }
            }
        }
        // Closing writes the zip central directory; an archive left unclosed by an exception above
        // is not a readable zip.
        zipout.close();
    }


    /**
     * Adds one regular file to the open zip stream under rootpath plus the file name; directories
     * and missing paths are only logged, so nothing is recursed into.
     */
    private static void zipFile(final File resFile, final ZipOutputStream zipout,
         final String rootpath) throws
        FileNotFoundException, IOException {
        // With an empty or blank rootpath the entry is just the file name, for example "a.log";
        // with rootpath "logs" it becomes "logs" + separator + "a.log".
        final String entryName = rootpath
            + (rootpath.trim().length() == 0 ? "" : File.separator)
             + resFile.getName();
        logD(TAG, "systemdoctor rootpath:" + entryName);
        if (resFile.exists() && resFile.isFile()) {
            logD(TAG, "systemdoctor zipFiles (resFile.exists() && resFile.isFile()) resFile:" + resFile);
            // Buffer and stream sizes both come from Globals.BUFF_SIZE.
            final byte buffer[] = new byte[Globals.BUFF_SIZE];
            BufferedInputStream in = null;
            try {
                in = new BufferedInputStream(new FileInputStream(resFile),
                    Globals.BUFF_SIZE);
                final ZipEntry entry = new ZipEntry(entryName);
                zipout.putNextEntry(entry);
                int length;
                while ((length = in.read(buffer)) != -1) {
                    zipout.write(buffer, 0, length);
                }
                // The return still runs the finally block, which closes the input and the zip
                // entry before leaving.
                return;
            } finally {
                if (in != null) {
                    in.close();
                }
                // The entry is closed even after a failure opening the input, in which case no
                // entry was started and closeEntry has nothing to close.
                zipout.flush();
                zipout.closeEntry();
            }
        } else {
            logW(TAG, "zipFiles !(resFile.exists() && resFile.isFile()) resFile:" + resFile);
        }
    }

    /**
     * Extracts every entry of the zip into outPathString, creating directories as needed and
     * overwriting files of the same name; when delete is true the zip itself is removed after a
     * successful run. Any failure, including an entry whose path leaves the output directory, is
     * thrown to the caller.
     */
    public static void UnZipFolder(final String zipFileString, final String outPathString,
        final boolean delete)
        throws Exception {
        ZipInputStream inZip = new ZipInputStream(new BufferedInputStream(
            new FileInputStream(zipFileString),
            Globals.BUFF_SIZE));
        ZipEntry zipEntry;
        String szName = "";

        // getNextEntry positions the stream at the next entry's data, so the inner read loop below
        // copies exactly one entry and stops at its end.
        while ((zipEntry = inZip.getNextEntry()) != null) {
            szName = zipEntry.getName();

            if (zipEntry.isDirectory()) {
                // strip the trailing separator of the directory entry
                szName = szName.substring(0, szName.length() - 1);
                // Directory entries are checked against the output directory just like files
                // before mkdirs is called.
                File folder = resolveZipEntry(outPathString, szName);
                folder.mkdirs();
            } else {
                File file = resolveZipEntry(outPathString, szName);
                // Parents are created for every file entry because an archive need not list
                // directory entries before the files inside them.
                file.getParentFile().mkdirs();
                // createNewFile leaves an existing file in place; the FileOutputStream below then
                // truncates and overwrites it.
                file.createNewFile();
                // get the output stream of the file
                BufferedOutputStream out = null;
                try {
                    out = new BufferedOutputStream(new FileOutputStream(file),
                        Globals.BUFF_SIZE);
                    byte[] buffer = new byte[Globals.BUFF_SIZE];
                    int len;
                    // read (len) bytes into buffer
                    while ((len = inZip.read(buffer)) != -1) {
                        // write (len) byte from buffer at the position 0
                        out.write(buffer, 0, len);
                    }
                } finally {
                    if (out != null) {
                        out.flush();
                        out.close();
                    }
                }
            }
        }
        // The delete step runs only if every entry was extracted, since any exception above leaves
        // this method before reaching it.
        inZip.close();
        if (delete) {
            final File file = new File(zipFileString);
            logD(TAG, "unzip done delete file:" + file);
            file.delete();
        }
    }

    /**
     * Resolves an entry name under the output directory and throws IOException when its canonical
     * path falls outside it. For example, with output "/data/out" the entry "../x" resolves to
     * "/data/x", which neither equals "/data/out" nor starts with "/data/out/", so it is rejected.
     */
    private static File resolveZipEntry(final String outPathString, final String szName)
        throws IOException {
        // Both sides are canonicalized so that ".." segments and symbolic links are resolved
        // before the prefix comparison.
        File base = new File(outPathString + File.separator).getCanonicalFile();
        File target = new File(outPathString + File.separator + szName);
        File canonicalTarget = target.getCanonicalFile();
        String basePath = base.getPath();
        // The trailing separator keeps a sibling such as "/data/outside" from passing the prefix
        // test for "/data/out".
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        // Equality with the base is allowed so an entry naming the output directory itself still
        // resolves.
        if (!canonicalTarget.equals(base)
            && !canonicalTarget.getPath().startsWith(basePath)) {
            throw new IOException("zip entry outside of target directory: " + szName);
        }
        return target;
    }

    /**
     * Streams the file through a DigestInputStream in 256 KiB reads and returns the MD5 as 32
     * lowercase hex digits, or null when the file cannot be opened or read.
     */
    public static String fileMD5(final File inputFile) {
        String ret = null;
        // 262144 bytes is 256 KiB; the buffer size affects only speed, not the digest.
        int bufferSize = 262144;
        FileInputStream fileInputStream = null;
        DigestInputStream digestInputStream = null;

        try {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        fileInputStream = new FileInputStream(inputFile);
        digestInputStream = new DigestInputStream(fileInputStream, messageDigest);

        // read the file and update md5
        byte[] buffer = new byte[bufferSize];
        while (digestInputStream.read(buffer) > 0) {};

        // fetch and return computed md5
            messageDigest = digestInputStream.getMessageDigest();
            // digest also resets the MessageDigest, so it is called exactly once per file.
            byte[] resultByteArray = messageDigest.digest();
            ret = byteArrayToHex(resultByteArray);

        } catch (NoSuchAlgorithmException e) {
            logE(TAG, "fileMD5 NoSuchAlgorithmException e:" + e.getMessage());
        } catch (IOException e) {
            logE(TAG, "fileMD5 IOException e:" + e.getMessage());
        } finally {
            if (digestInputStream != null) {
                try {
                    digestInputStream.close();
                } catch (Exception e) {
                    logE(TAG, "digestInputStream.close IOException e:" + e.getMessage());
                }
            }
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception e) {
                    logE(TAG, "fileInputStream.close IOException e:" + e.getMessage());
                }
            }
        }

        return ret;
    }

    /**
     * Reads the whole file as UTF-8 text, returning the empty string for a missing or unreadable
     * file.
     */
    public static String getFileContent(final String filePath) {
        String ret = "";
        InputStream input = null;
        try {
            File file = new File(filePath);
            input = new FileInputStream(file);
            if (input != null) {
                // available reports the bytes readable without blocking, which sizes the buffer
                // for the single read call below.
                int length = input.available();
                byte [] buffer = new byte[length];
                input.read(buffer);
                ret = EncodingUtils.getString(buffer, "UTF-8");
            }
        } catch (IOException e) {
            Log.w(TAG, "getFileContent IOException e:" + e.getMessage());
        } catch (Exception e) {
            Log.w(TAG, "getFileContent Exception e:" + e.getMessage());
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) { }
            }
        }
        return ret;
    }

    /**
     * Converts bytes to lowercase hex with no separators, two digits per byte; for example 0x0a
     * gives "a" from toHexString, which is padded to "0a".
     */
    public static String byteArrayToHex(final byte[] byteArray) {
        String hs = "";
        for (int n = 0; n < byteArray.length; n++) {
            // Masking with 0xFF treats the byte as unsigned, so -1 becomes 255 and prints as "ff"
            // instead of "ffffffff".
            String stmp = Integer.toHexString(byteArray[n] & 0XFF);
            if (stmp.length() == 1) {
                hs = hs + "0" + stmp;
            } else {
                hs = hs + stmp;
            }
            if (n < byteArray.length - 1) {
                hs = hs + "";
            }
        }
        return hs;
    }

    /**
     * Returns the stored password of the first account found by getAccountByAuthToken, or null
     * when there is no account or the caller is not allowed to read it.
     */
    public static String getMiliaoPassToken(final Context context) {
        Account account = getAccountByAuthToken(context, "micloud");
        String passToken = null;
        if (account != null) {
            AccountManager accountManager = AccountManager.get(context);
            try {
                // AccountManager.getPassword throws SecurityException when the calling app is not
                // allowed to read the account's password; that case gives null.
                passToken = accountManager.getPassword(account);
            } catch (SecurityException e) {
                Log.e(TAG, "getMiliaoPassToken SecurityException e:" + e.getMessage());
            }
        }

        return passToken;
    }

    /**
     * Blocks for an auth token of the given type on the given account and returns the part after
     * the comma via parse. Any failure while waiting returns null.
     */
    public static String getTokenSecurity(final Context context, final Account account,
                                           final String serviceTokenType) {
        String s = null;
        AccountManager accountManager = AccountManager.get(context);
        AccountManagerFuture<Bundle> future = accountManager.getAuthToken(
                account, serviceTokenType, null, true, null, null);
        Bundle bundle = null;
        String authToken;
        try {
            // The authenticator may prompt the user because notifyAuthFailure is true; the
            // blocking getResult then waits for that outcome.
            bundle = future.getResult();
            authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
        } catch (Exception e) {
            return s;
        }
        // A token without exactly one comma gives null from parse, so the caller cannot tell that
        // case from a failed lookup.
        s = Utils.parse(authToken);
        return s;
    }

    /**
     * Returns the second field of a two-field comma-separated string, else null; for example
     * "abc,def" gives "def", while "abc" or "a,b,c" give null.
     */
    public static String parse(final String plain) {
        String s = null;
        if (!TextUtils.isEmpty(plain)) {
            String[] parts = plain.split(",");
            if (parts.length == 2) {
                s = parts[1];
            }
        }
        return s;
    }

    /**
     * Prefers ro.product.mod_device and falls back to Build.DEVICE when that property is empty.
     */
    public static String getDeviceName() {
        String modDevice = SystemProperties.get("ro.product.mod_device", "");
        if (TextUtils.isEmpty(modDevice)) {
            modDevice = Build.DEVICE;
        }
        return modDevice;
    }

    /**
     * True for the three app-related feedback type constants in Globals and false for any other
     * value.
     */
    public static boolean isAppFeedback(final int feedbackType) {
        return feedbackType == Globals.TYPE_NONSYSTEMAPP
            || feedbackType == Globals.TYPE_SYSTEMAPP
            || feedbackType == Globals.TYPE_INDEPENDENT_APP;
    }

    /**
     * The signature is the MD5 of salt, param and jsonStr concatenated in that order; for example
     * salt "s", param "p" and json "{}" hash the string "sp{}".
     */
    public static String generateSign(final String param, final String jsonStr,
           final String salt) {
        StringBuilder sb = new StringBuilder();
        sb.append(salt);
        sb.append(param).append(jsonStr);
        return Utils.MD5(sb.toString());
    }

    /**
     * Hex-encodes the MD5 of the string as 32 lowercase digits, returning the empty string if
     * hashing fails; a null value also ends in the catch and gives the empty string.
     */
    public final static String MD5(final String value) {
        char hexDigits[] = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
        'a', 'b', 'c', 'd', 'e', 'f'
        };
        String s;
        try {
            // getBytes uses the platform default charset, so the same text can hash differently
            // where that charset differs.
            byte[] strTemp = value.getBytes();
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            mdTemp.update(strTemp);
            byte[] md = mdTemp.digest();
            int j = md.length;
            char str[] = new char[j * 2];
            int k = 0;

            for (int i = 0; i < j; i++) {
                byte byte0 = md[i];
                // The byte is widened with sign extension before the shift, and the mask keeps
                // only the high nibble; for byte 0xAB this yields 0xA, then 0xB from the second
                // line.
                str[k++] = hexDigits[byte0 >>> 4 & 0xf];
                str[k++] = hexDigits[byte0 & 0xf];
            }
            s = new String(str);

        } catch (Exception e) {
            Log.e(TAG, "Generate md5 value failed." + e.getMessage());
            return "";
        }

        return s;
    }

    /**
     * These log wrappers prefix the message with its level letter, so a message logged with logD
     * appears as "D " followed by the text.
     */
    public static void logD(final String tag, final String msg) {
        Log.d(tag, "D " + msg);
    }

    public static void logI(final String tag, final String msg) {
        Log.i(tag, "I " + msg);
    }

    public static void logW(final String tag, final String msg) {
        Log.w(tag, "W " + msg);
    }

    public static void logE(final String tag, final String msg) {
        Log.e(tag, "E " + msg);
    }

    /**
     * Returns true when a pending job with this id is registered with JobScheduler; a null list or
     * an IllegalArgumentException gives false.
     */
    public static boolean isJobScheduleExists(final Context context, final int jobID) {
        JobScheduler jobSchedule;
        boolean ret = false;
        try {
            jobSchedule = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> list = jobSchedule.getAllPendingJobs();
            if (list == null) {
                return ret;
            }
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == jobID) {
                    ret = true;
                    break;
                }
            }
        } catch (IllegalArgumentException e) {
            logE(TAG, "isJobScheduleExists IllegalArgumentException e:" + e.getMessage());
        }
        return ret;
    }

    /**
     * Decides whether a pending job is due by comparing elapsed time since its stored startTime
     * extra with its intervalMill extra. An id of -1 always returns true, and an id with no
     * pending job returns false.
     */
    public static boolean isJobScheduleIdle(final Context context, final int jobID) {
        JobScheduler jobSchedule;
        if (jobID != -1) {
            jobSchedule = (JobScheduler) context.getSystemService(
                Context.JOB_SCHEDULER_SERVICE);
            List<JobInfo> list = jobSchedule.getAllPendingJobs();
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId() == jobID) {
                    PersistableBundle bundle = list.get(i).getExtras();
                    // The defaults make a job without extras count as due: with startTime 0 and
                    // intervalMill -1, any current time minus 0 exceeds -1.
                    long startTime = bundle.getLong(
                        "startTime", 0);
                    long intervalMill = bundle.getLong(
                        "intervalMill", -1);
                    // For example, startTime 1000 and intervalMill 5000 make the job due only once
                    // the current time passes 6000 milliseconds.
                    return (System.currentTimeMillis() - startTime) > intervalMill;
                }
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Compares the stored incremental build string with the running one and records the new value,
     * so it reports true once per change; the first call on a fresh install also reports true
     * unless the build string is empty.
     */
    public static boolean isROMVersionChanged(final Context context) {
        boolean isROMVersionChanged = false;
        SharedPreferences prefs =
                android.preference.PreferenceManager.getDefaultSharedPreferences(context);
        String oldVersion = prefs.getString(
            "version_incremental",
            "");
        String currentVersion = android.os.Build.VERSION.INCREMENTAL;
        if (!oldVersion.equalsIgnoreCase(currentVersion)) {
            isROMVersionChanged = true;
            // commit writes synchronously, so a second call in the same process already sees the
            // new version and returns false.
            prefs.edit().putString(
                "version_incremental",
                currentVersion).commit();
            logI(TAG, "isROMVersionChanged :" + isROMVersionChanged
                + ", from " + oldVersion + " to " + currentVersion);
        }
        return isROMVersionChanged;
    }

    /**
     * Returns the network country code, or "-1" when it is empty or null.
     */
    public static String getMCC() {
        String ret = CountryCode.getNetworkCountryCode();
        if (TextUtils.isEmpty(ret)) {
            ret = "-1";
        }
        return ret;
    }

    /**
     * Returns the IDD code from CountryCode, or "-1" when it is empty or null.
     */
    public static String getMNC() {
        String ret = CountryCode.getIddCode();
        if (TextUtils.isEmpty(ret)) {
            ret = "-1";
        }
        return ret;
    }

    /**
     * Converts a count to milliseconds; the unit "m" in any case selects minutes and any other
     * unit means hours. For example 2 with "h" gives 7,200,000 and 2 with "m" gives 120,000.
     */
    public static long hourInMillis(final int hour, final String unitOfTime) {
        // Multiplying the int by the long constant widens to long, so large counts do not overflow
        // int arithmetic.
        long ret = hour * DateUtils.HOUR_IN_MILLIS;
        if (unitOfTime.equalsIgnoreCase("m")) {
            ret = hour * DateUtils.MINUTE_IN_MILLIS;
        }
        return ret;
    }

    /**
     * Prefers ro.product.real_model over Build.MODEL, removes all spaces, then appends "_alpha"
     * and "_global" as the build flags require; both can apply, giving a suffix of
     * "_alpha_global".
     */
    public static String getModel() {
        String model = SystemProperties.get("ro.product.real_model", "");
        if (model.isEmpty()) {
            model = Build.MODEL;
        }
        model = model.replaceAll(" ", "");
        if (Build.IS_ALPHA_BUILD) {
            model += "_alpha";
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            model += "_global";
        }
        return model;
    }

    /**
     * Same rules as getModel but falls back to Build.PRODUCT when ro.product.real_model is empty.
     */
    public static String getProduct() {
        String product = SystemProperties.get("ro.product.real_model", "");
        if (product.isEmpty()) {
            product = Build.PRODUCT;
        }
        product = product.replaceAll(" ", "");
        if (Build.IS_ALPHA_BUILD) {
            product += "_alpha";
        }
        if (Build.IS_INTERNATIONAL_BUILD) {
            product += "_global";
        }
        return product;
    }

    /**
     * Caches the MD5 of the IMEI wrapped in fixed prefix and suffix text; the input is never
     * empty, so encodeMD5 returns a hash even when the IMEI is missing.
     */
    public static String getKLOIMEIMD5() {
        if (sKLOIMEIMD5 == null) {
            sKLOIMEIMD5 = Utils.encodeMD5("klo_"
                + Utils.getIMEI() + "_bugreport");
            if (TextUtils.isEmpty(sKLOIMEIMD5)) {
                sKLOIMEIMD5 = "";
            }
        }
        return sKLOIMEIMD5;
    }

    /**
     * Returns lowercase hex MD5 of the string in the default charset, or null for an empty or null
     * string or when MD5 is unavailable.
     */
    public static final String encodeMD5(final String string) {
        MessageDigest digester;
        String s = null;
        if (TextUtils.isEmpty(string)) {
            return s;
        }
        try {
            digester = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "encodeMD5", e);
            return s;
        }
        digester.update(string.getBytes());
        byte[] digest = digester.digest();
        return Utils.byteArrayToString(digest);
    }

    /**
     * Builds a fingerprint of the listed system directories as a concatenation of name:length;
     * pairs. Directories that are missing are skipped, and any exception ends the walk with
     * whatever was gathered so far.
     */
    static public String getSystemFiles() {
        StringBuilder ret = new StringBuilder();
        try {
            String[] paths = {"/system/app", "/system/bin", "/system/framework", "/system/lib",
                "/system/lib64", "/system/xbin", "/system/priv-app"};
            for (String path : paths) {
                File sysDir = new File(path);
                if (sysDir != null && sysDir.isDirectory()) {
                    ret.append(Utils.calculateFileVerify(sysDir));
                }
            }
       } catch (Exception e) {
            logE(TAG, "getSystemFiles Exception e:" + e.getMessage());
        }
        return ret.toString();
    }

    /**
     * Returns a value in the range from increment up to increment + n - 1; the same seed always
     * gives the same value, and n must be positive or Random.nextInt throws
     * IllegalArgumentException.
     */
    public static int getRandomNextInt(final long seed, final int n, final int increment) {
        Random random = new Random(seed);
        return random.nextInt(n) + increment;
    }

    /**
     * Seeds with the current time plus the IMEI read as a number; an empty or non-numeric IMEI
     * makes parseLong throw, and then only the time is used.
     */
    public static long getRandomSeed() {
        long seed = System.currentTimeMillis();
        try {
            long id = Long.parseLong(Utils.getIMEI());
            seed += id;
        } catch (NumberFormatException e) {
            logE(TAG, "NumberFormatException e:" + e.getMessage());
        }
        return seed;
    }

    /**
     * Recursively lists regular files as "name:length;", for example "a.so:1024;". Files that are
     * symbolic links are skipped, while directories are followed even when they are links because
     * isDirectory resolves the link.
     */
    private static String calculateFileVerify(final File file) {
        StringBuilder ret = new StringBuilder();
        if (file != null) {
            try {
                if (file.isFile() && !isSymlink(file)) {
                    ret.append(file.getName());
                    ret.append(":");
                    ret.append(file.length());
                    ret.append(";");
                } else if (file.isDirectory()) {
                    File[] files = file.listFiles();
                    if (files != null) {
                        // Sorting by path makes the output order fixed for the same tree, so two
                        // fingerprints can be compared as plain strings.
                        Arrays.sort(files);
                        for (File f : files) {
                            ret.append(calculateFileVerify(f));
                        }
                    }
                }
            } catch (NullPointerException e) {
                logE(TAG, "calculateFileVerify NullPointerException e:" + e.getMessage());
            } catch (Exception e) {
                logE(TAG, "calculateFileVerify Exception e:" + e.getMessage());
            }
        }
        return ret.toString();
    }

    /**
     * Detects a symbolic link by canonicalizing the parent first and then checking whether the
     * file's own canonical path still differs from its absolute path.
     */
    private static boolean isSymlink(final File file) throws IOException, NullPointerException {
        if (file == null)
            throw new NullPointerException("File should not be null");

        File canonFile;
        if (file.getParent() == null) {
            canonFile = file;
        } else {
            // Resolving the parent separately keeps a link in an ancestor directory from making
            // every file below it look like a link.
            File canonDir = file.getParentFile().getCanonicalFile();
            canonFile = new File(canonDir, file.getName());
        }
        // IOException from getCanonicalFile propagates to calculateFileVerify, which logs it and
        // drops that file.
        return !canonFile.getCanonicalFile().equals(canonFile.getAbsoluteFile());
    }

    /**
     * Concatenates two hex digits per byte, giving 32 characters for an MD5 digest.
     */
    private static String byteArrayToString(final byte[] b) {
        StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(Utils.byteToHexString(b[i]));
        }
        return resultSb.toString();
    }

    /**
     * Maps a signed byte to two lowercase hex digits; for example -1 becomes 255, giving 15 and 15
     * and so "ff".
     */
    private static String byteToHexString(final byte b) {
        int n = b;
        if (n < 0) {
            n = 256 + n;
        }
        final int d1 = n / 16;
        final int d2 = n % 16;
        return hexDigits[d1] + hexDigits[d2];
    }

    /**
     * Free bytes available to the app on the data partition, computed as available blocks times
     * block size in long arithmetic.
     */
    public static long getDataDirectoryAvailiableSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        long memoryAvail = availableBlocks * blockSize;
        logD(TAG, "getDataDirectoryAvailiableSize:" + memoryAvail);
        return memoryAvail;
    }

    /**
     * Returns the app label, or the empty string when the manager is null, the name is empty or
     * the package is not installed.
     */
    public static String getLabelByPackageName(final PackageManager pm, final String pkgName) {
        CharSequence label = "";
        if (pm != null && !TextUtils.isEmpty(pkgName)) {
            try {
                ApplicationInfo appinfo = pm.getApplicationInfo(pkgName, 0);
                label = pm.getApplicationLabel(appinfo);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return (String)label;
    }

    /**
     * Returns the calling app's label, or the empty string for a null context.
     */
    public static String getLabelByContext(final Context context) {
        CharSequence label = "";
        if (context != null) {
            label = context.getApplicationInfo().loadLabel(context.getPackageManager());
        }
        return (String)label;
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early and is only logged.
     */
    public static void sleep(final int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            logW(TAG, "sleep interrupted e:" + e.getMessage());
        }
    }

    /**
     * Runs one command. Without both dir and fileName it only launches the process and returns
     * true once it started; with both it writes the command's standard output line by line into
     * that file, overwriting it, and destroys the process when done.
     */
    public static boolean runtimeExec(final String cmd,
                        final String dir, final String fileName) {
        logD(TAG, "runtimeExec cmd:" + cmd + ",fileName:" + fileName);
        boolean res = false;
        if (TextUtils.isEmpty(cmd)) {
            return res;
        }

        // In this branch the process is neither waited for nor read, so true means only that it
        // was started.
        if (TextUtils.isEmpty(dir)
            || TextUtils.isEmpty(fileName)) {
            try {
                Runtime.getRuntime().exec(cmd);
                res = true;
            } catch (IOException e) {
                logW(TAG, "runtimeExec IOException e:" + e.getMessage());
            }
            return res;
        }

        Process process = null;
        // dir and fileName are joined with no separator, so dir must already end with one; for
        // example "/data/x/" and "a.txt" give "/data/x/a.txt".
        File destFile = new File(dir + fileName);

        FileOutputStream fos = null;

        try {
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            // Opening the stream truncates any previous content of the destination.
            fos = new FileOutputStream(destFile);
            process = Runtime.getRuntime().exec(cmd);

            BufferedReader bufferedReader =
                    new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            long start = System.currentTimeMillis();
            // Only standard output is captured; readLine returns null once the process closes its
            // output, which ends the loop.
            while ((line = bufferedReader.readLine()) != null) {
                fos.write((line + "\n").getBytes());
            }
            fos.flush();
            fos.close();
            res = true;
            logD(TAG, "cost" + (System.currentTimeMillis() - start));
        } catch (FileNotFoundException e) {
            logW(TAG, "runtimeExec FileNotFoundException e" + e.getMessage());
        } catch (IOException e) {
            logW(TAG, "runtimeExec IOException e" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    logW(TAG, "runtimeExec Exception e" + e.getMessage());
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return res;
    }

    /**
     * Array version of runtimeExec: rejects null, empty or more than 16 commands, then either
     * launches all commands without waiting or runs them one after another, appending each
     * command's standard output to the same file.
     */
    public static boolean runtimeExec(final String[] cmds,
        final String dir, final String fileName) {
        logD(TAG, "runtimeExec cmds to fileName:" + fileName);
           boolean res = false;
           // With no commands or more than 16 nothing runs and the result is false.
           if (cmds == null || cmds.length == 0 || cmds.length > 16) {
            return res;
        }

        if (TextUtils.isEmpty(dir)
            || TextUtils.isEmpty(fileName)) {
            try {
                for (int i = 0; i < cmds.length; i++) {
                    logD(TAG, "runtimeExec Shellcmds: " + cmds[i]);
                    Runtime.getRuntime().exec(cmds[i]);
                }
                res = true;
            } catch (IOException e) {
                logW(TAG, "runtimeExec IOException e:" + e.getMessage());
            }
            return res;
        }

        Process process = null;
        File destFile = new File(dir + fileName);
        long start;
        FileOutputStream fos = null;

        try {
            if (!destFile.exists()) {
                destFile.createNewFile();
            }
            start = System.currentTimeMillis();
            fos = new FileOutputStream(destFile);
            // Each command starts only after the previous one's output has been read to the end,
            // so the file holds the outputs in command order.
            for (int m = 0; m < cmds.length; m++) {
                logD(TAG, "runtimeExec Shellcmds: " + cmds[m]);
                process = Runtime.getRuntime().exec(cmds[m]);
                BufferedReader bufferedReader =
                        new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                fos.write((line + "\n").getBytes());
            }
            fos.flush();
        }

            fos.close();
            res = true;
            logD(TAG, "cost" + (System.currentTimeMillis() - start));
        } catch (FileNotFoundException e) {
            logW(TAG, "runtimeExec FileNotFoundException e" + e.getMessage());
        } catch (IOException e) {
            logW(TAG, "runtimeExec IOException e" + e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (Exception e) {
                    logW(TAG, "runtimeExec Exception e" + e.getMessage());
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        return res;
    }

    /**
     * Moves a file, or the contents of a directory, into destPath using shell mv processes that
     * are started but not waited for, so true means at least one mv was launched. destPath is
     * created if missing and must not be a file.
     */
    public static boolean move(final String fromPath, final String destPath) {
        logD(TAG, "move files in " + fromPath + " to " + destPath);
        boolean ret = false;
        if (!TextUtils.isEmpty(fromPath)
            && !TextUtils.isEmpty(destPath)) {
            File fromFile = new File(fromPath);
            File destFile = new File(destPath);
            if (!fromFile.exists()) {
                logD(TAG, "The original File Path is not exist");
                return ret;
            }
            if (!destFile.exists()) {
                destFile.mkdirs();
            } else {
                if (destFile.isFile()) {
                    logD(TAG, "The dest File Path can not be file");
                    return ret;
                }
            }
            try {
                if (fromFile.isFile()) {
                    logD(TAG, "move command , the source is a File");
                    try {
                        // Runtime.exec with a single string splits it on whitespace, so paths
                        // containing spaces are broken into separate arguments.
                        String cmd = "mv " + fromPath + " " + destPath;
                        Runtime.getRuntime().exec(cmd);
                        ret = true;
                    } catch (IOException e) {
                        logW(TAG, "runtimeExec IOException e:" + e.getMessage());
                    }
                } else {
                    if (fromFile.isDirectory()) {
                        logD(TAG, "move command , the source is a Directory");
                        File[] fileList = fromFile.listFiles();
                        // An empty or unlistable source directory raises an IOException that the
                        // outer catch logs, so the method returns false.
                        if (fileList == null || fileList.length == 0) {
                            throw new IOException("failed to get file list or length is 0!");
                        }
                        for (File file : fileList) {
                            // Subdirectories are moved by recursion into the same destPath, so
                            // their files land directly in destPath and the directory structure is
                            // flattened.
                            if (file.isDirectory()) {
                                // recursively
                                Utils.move(file.getPath(), destPath);
                                // This delete runs right after the asynchronous mv commands are
                                // started, so it succeeds only if the subdirectory is already
                                // empty at that moment.
                                file.delete();
                            } else {
                                if (file.isFile()) {
                                    try {
                                        String cmd = "mv " + file.toString() + " " + destPath;
                                        Runtime.getRuntime().exec(cmd);
                                        ret = true;
                                    } catch (IOException e) {
                                        logW(TAG, "runtimeExec IOException e:" + e.getMessage());
                                    }
                                }
                            }
                        }
                    }
                }
           } catch (IOException e) {
                logI(TAG, "move catch IOException msg:" + e.getMessage());
           }
        } else {
            logD(TAG, "Path is error, return false");
        }
        return ret;
    }

    /**
     * Starts one "cp -r" per array element into destPath without waiting, returning true if any
     * copy was launched; destPath is created if missing and must not be a file.
     */
    public static boolean copy(final File[] fileList, final String destPath) {
        logD(TAG, "copy file list  to " + destPath);
        boolean ret = false;
        if (fileList == null || fileList.length == 0) {
            logD(TAG, "File list is error, return false");
            return ret;
        } else {
            File destFile = new File(destPath);
            if (!destFile.exists()) {
                destFile.mkdirs();
            } else {
                if (destFile.isFile()) {
                    logD(TAG, "The dest File Path can not be file");
                    return ret;
                }
            }
            try {
                for (File file : fileList) {
                    try {
                        String cmd = "cp -r " + file.toString() + " " + destPath;
                        Runtime.getRuntime().exec(cmd);
                        ret = true;
                    } catch (IOException e) {
                        logW(TAG, "runtimeExec IOException e:" + e.getMessage());
                    }
                }
            } catch (Exception e) {
                logI(TAG, "copy catch IOException msg:" + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Starts a single recursive "cp -r" of an existing file or directory into destPath without
     * waiting for it; a null or missing source gives false.
     */
    public static boolean copy(final File file, final String destPath) {
        logD(TAG, "copy file  to " + destPath);
        boolean ret = false;
        if (file == null) {
            logD(TAG, "File is null, return false");
        } else if (!file.exists()) {
            logD(TAG, "The original File Path is not exist");
        } else {
            File destFile = new File(destPath);
            if (!destFile.exists()) {
                destFile.mkdirs();
            } else {
                if (destFile.isFile()) {
                    logD(TAG, "The dest File Path can not be file");
                    return ret;
                }
            }
            try {
                // recursively
                String cmd = "cp -r " + file.toString() + " " + destPath;
                Runtime.getRuntime().exec(cmd);
                ret = true;
            } catch (IOException e) {
                logW(TAG, "runtimeExec IOException e:" + e.getMessage());
            } catch (Exception e) {
                logI(TAG, "copy catch IOException msg:" + e.getMessage());
            }
        }
        return ret;
    }

    /**
     * Copies bytes from src to dest with a 1 KiB buffer, overwriting dest; when both absolute
     * paths are equal nothing is done, which keeps the file from being truncated before it is
     * read.
     */
    public static void copyFile(final File src, final File dest) throws IOException {
        if (!src.getAbsolutePath().equals(dest.getAbsolutePath())) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = new FileInputStream(src);
                out = new FileOutputStream(dest);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) >= 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            }
        }
    }

    /**
     * Builds the two request headers from model, build, MCC and MNC plus a double MD5 of the IMEI.
     * Returns null when no IMEI is available or hashing fails.
     */
    public static Map<String, String> generateHeader() {
        Map<String, String> headers = null;
        String model = Utils.getModel();
        String ver = android.os.Build.VERSION.INCREMENTAL;
        String mcc = Utils.getMCC();
        String mnc = Utils.getMNC();

        // The IMEI hash is computed once and reused for later calls.
        if (sIMEIMD5 == null) {
            String imei = Utils.getIMEI();
            if (TextUtils.isEmpty(imei)) {
                logW(TAG, "failed to get imei");
                return headers;
            }
            String md5OfImei = Utils.MD5(imei);
            if (!TextUtils.isEmpty(md5OfImei)) {
                // MD5 is applied twice, to the hex text of the first hash, so CCPVER is the MD5 of
                // the IMEI's MD5 string.
                sIMEIMD5 = Utils.MD5(md5OfImei);
            }
            if (TextUtils.isEmpty(sIMEIMD5)) {
                logW(TAG, "failed to md5");
                return headers;
            }
        }

        // CCPINF joins the four fields with double underscores, for example model "M1", build
        // "V1", MCC "460" and MNC "86" give "M1__V1__460__86".
        String ccpinf = String.format("%s__%s__%s__%s", model, ver, mcc, mnc);

        headers = new HashMap<String, String>();
        headers.put("CCPVER", sIMEIMD5);
        headers.put("CCPINF", ccpinf);
        return headers;
    }

    /**
     * Returns "?r=" + r + "&t=" + MD5(sid + r), or the empty string when either input is empty;
     * for example sid "k" and r "100" hash the text "k100".
     */
    public static String addToken(final String sid, final String r) {
        StringBuilder ret = new StringBuilder();
        String token;
        if (!TextUtils.isEmpty(sid) && !TextUtils.isEmpty(r)) {
            token = Utils.MD5(sid + r);
            ret.append("?r=");
            ret.append(r);
            ret.append("&t=");
            ret.append(token);
        }
        return ret.toString();
    }

    /**
     * Seconds since the Unix epoch, truncated.
     */
    public static long getUTCTimeInSec() {
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Builds the same text as deviceCommonInfo once and caches it, so later changes in MCC or MNC
     * are not reflected.
     */
    public static String getDeviceIDURL() {
        if (TextUtils.isEmpty(sDeviceIDURL)) {
            sDeviceIDURL = "MODEL-" + Utils.getModel() + "__VERSION-"
                + android.os.Build.VERSION.INCREMENTAL + "__MCC-"
                + Utils.getMCC() + "__MNC-"
                + Utils.getMNC() + "__";
        }
        return sDeviceIDURL;
    }

    /**
     * Passes empty target and replacement strings to the three-argument form.
     */
    public static String[] jArray2StringArray(final JSONArray jArray) {
        return jArray2StringArray(jArray, "", "");
    }

    /**
     * Converts a JSON array to strings with optString and applies a regular-expression replaceAll
     * to each; returns null for a null array, an invalid pattern or a null replacement.
     */
    public static String[] jArray2StringArray(final JSONArray jArray,
            final String target, final String replacement) {
        String[] ss;
        if (jArray == null) {
            ss = null;
        } else {
            try {
                ss = new String[jArray.length()];
                for (int i = 0; i < ss.length; i++) {
                    // target is a regular expression, so characters such as "." or "(" must be
                    // escaped to be matched literally.
                    ss[i] = jArray.optString(i).replaceAll(target, replacement);
                }
            } catch (PatternSyntaxException ex) {
                logE(TAG, "jArray2StringArray PatternSyntaxException ex:" + ex.getMessage());
                ss = null;
            } catch (NullPointerException ex) {
                logE(TAG, "jArray2StringArray NullPointerException ex:" + ex.getMessage());
                ss = null;
            }
        }
        return ss;
    }

    /**
     * Zips the given files into desPath/desFile.zip through a temporary .tmp file, creating
     * desPath if needed. Sources are deleted only after the rename succeeds, and any IOException
     * gives false.
     */
    public static boolean packToZip(final File[] files, final String desPath,
            final String desFile, final boolean deleteAfterPack) {
        logD(TAG, "packToZip");
        boolean ret = false;
        if (files == null || files.length < 1) {
            logE(TAG, "packToZip the source file list is null or the length is less than 1");
            return ret;
        }
        File desDirectory = new File(desPath);
        // Building the archive under a .tmp name means a .zip counted by getOutboxCount is always
        // complete.
        File tempFile = new File(desPath + File.separator + desFile
            + ".tmp");
        File zipFile = new File(desPath + File.separator + desFile + ".zip");
        try {
            if (!desDirectory.exists()) {
                desDirectory.mkdirs();
            }
           List<File> fileList = new ArrayList<File>();
           for (int i = 0; i < files.length; i++) {
                fileList.add(files[i]);
           }

           // IOExceptions from zipFiles, such as a duplicate entry name, are caught below and make
           // the method return false.
           zipFiles(fileList, tempFile);
           logI(TAG, "packToZip zipFiles tempFile.length():" + tempFile.length());
           // renameTo returns false instead of throwing, so the failure is turned into an
           // IOException to reach the same catch block.
           if (tempFile.renameTo(zipFile)) {
                if (deleteAfterPack) {
                    for (File file : fileList) {
                        logD(TAG, "packToZip zip done delete file:" + file);
                        file.delete();
                    }
                }
                ret = true;
            } else {
                throw new IOException("failed to rename temporary file!");
            }
        } catch (IOException e) {
           logD(TAG, "packFeedback catch IOException msg:" + e.getMessage());
        } finally {
            // After a successful rename the temporary file no longer exists, so this delete only
            // clears leftovers from failed runs.
            tempFile.delete();
        }
        return ret;
    }

    /**
     * Zips either a single file or the direct children of a directory that match the prefix or the
     * suffix. Unlike the array overload, desPath is not created here and must already exist.
     */
    public static boolean packToZip(final String srcPath,
            final String srcPrefix, final String srcPostfix, final String desPath,
            final String desFile, final boolean deleteAfterPack) {
        logD(TAG, "packToZip2");

        boolean ret = false;
        File tempFile = new File(desPath + File.separator + desFile
            + ".tmp");
        File zipFile = new File(desPath + File.separator + desFile + ".zip");
        try {
            List<File> fileList = new ArrayList<File>();
            File srcPathFile = new File(srcPath);
            // A single file is taken regardless of prefix and suffix; a missing srcPath leaves the
            // list empty and an archive with no entries is attempted.
            if (srcPathFile.exists() && srcPathFile.isFile()) {
                fileList.add(srcPathFile);
            } else if (srcPathFile.exists() && srcPathFile.isDirectory()) {
                File[] draftFiles = srcPathFile.listFiles();
                if (draftFiles == null) {
                    throw new IOException("failed to get draft files!");
                }
                for (File file : draftFiles) {
                    logD(TAG, "packToZip file.getName():"
                        + file.getName() + ",srcPrefix:" + srcPrefix + ",srcPostfix:" + srcPostfix);

                    // The prefix test runs first and the suffix test only when the prefix is empty
                    // or does not match; with both empty no file is selected.
                    if (!TextUtils.isEmpty(srcPrefix) && file.getName().startsWith(srcPrefix)) {
                        fileList.add(file);
                        logD(TAG, "packToZip add srcPrefix:"
                            + srcPrefix + ",file:" + file + ",file.length:" + file.length());
                    } else if (!TextUtils.isEmpty(srcPostfix) && file.getName().endsWith(srcPostfix)) {
                        fileList.add(file);
                        logD(TAG, "packToZip add srcPostfix:"
                            + srcPostfix + ",file:" + file + ",file.length:" + file.length());
                    } else {
                        logD(TAG, "packToZip draftFiles:" + file + ",file.length:" + file.length());
                    }
                }
            }
            zipFiles(fileList, tempFile);
            logI(TAG, "packToZip zipFiles tempFile.length():" + tempFile.length());
            if (tempFile.renameTo(zipFile)) {
                if (deleteAfterPack) {
                    for (File file : fileList) {
                        logD(TAG, "packToZip zip done delete file:" + file);
                        file.delete();
                    }
                }
                ret = true;
            } else {
                throw new IOException("failed to rename temporary file!");
            }
        } catch (IOException e) {
            logD(TAG, "packFeedback catch IOException msg:" + e.getMessage());
        } finally {
            tempFile.delete();
        }

        return ret;
    }

    /**
     * Rebuilds the same identity text as getDeviceIDURL on every call, for example
     * "MODEL-M1__VERSION-V1__MCC-460__MNC-86__".
     */
    public static String deviceCommonInfo() {
        return  "MODEL-" + Utils.getModel()
            + "__VERSION-" + android.os.Build.VERSION.INCREMENTAL
            + "__MCC-"
            + Utils.getMCC() + "__MNC-" + Utils.getMNC() + "__";
    }

    /**
     * Counts direct children whose name contains name as a substring, so "log" also matches
     * "catalog.txt"; a missing or empty directory gives 0.
     */
    public static int getFileCount(final String path, final String name) {
        int count = 0;
        File draftDir = new File(path);
        if (draftDir.isDirectory()
            && draftDir.listFiles() != null && draftDir.listFiles().length > 0) {
            for (File f : draftDir.listFiles()) {
                logD(TAG, "getFileCount name:" + name + " f:" + f.getName());
                if (f.getName() != null && f.getName().contains(name)) {
                    count++;
                }
            }
        }
        return count;
    }


    /**
     * Builds a signed query string: the addToken part with the current time in seconds, then
     * bucket name, an object path of tag/MODEL_device/incremental build, and the file name. MODEL
     * has its spaces removed and device comes from getDeviceName.
     */
    public static String addFDSToken(final String bucketName,
            final String tag,
            final String fileName) {
        String deviceName = Build.MODEL.replace(" ", "") + "_" + Utils.getDeviceName();
        StringBuffer ret = new StringBuffer();
        // The timestamp doubles as the r value, so the signature changes every second.
        ret.append(addToken("YOUR_FDS_TOKEN_KEY", "" + Utils.getUTCTimeInSec()));
        ret.append("&bucketName=");
        ret.append(bucketName);
        ret.append("&objectPath=");
        ret.append(tag);
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        ret.append("&fileName=");
        ret.append(fileName);
        return ret.toString();
    }


    /**
     * Same query as addFDSToken, but the device segment is getModel_New plus the build-type letter
     * from getMIUIBuild, for example "Mi-9_S".
     */
    public static String addFDSTokenNew(final String bucketName,
            final String tag,
            final String fileName) {
        String deviceName = Utils.getModel_New() + "_" + Utils.getMIUIBuild();
        StringBuffer ret = new StringBuffer();
        ret.append(addToken("YOUR_FDS_TOKEN_KEY", "" + Utils.getUTCTimeInSec()));
        ret.append("&bucketName=");
        ret.append(bucketName);
        ret.append("&objectPath=");
        ret.append(tag);
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        ret.append("&fileName=");
        ret.append(fileName);
        return ret.toString();
    }

    /**
     * Same as addFDSTokenNew with one more path segment holding the hashed IMEI, which is empty
     * when no IMEI is available and so leaves a trailing slash.
     */
    public static String addFDSTokenForBattinfo(final String bucketName,
            final String tag,
            final String fileName) {
        String imei = Utils.getHashedIMEI();
        String deviceName = Utils.getModel_New() + "_" + Utils.getMIUIBuild();
        StringBuffer ret = new StringBuffer();
        ret.append(addToken("YOUR_FDS_TOKEN_KEY", "" + Utils.getUTCTimeInSec()));
        ret.append("&bucketName=");
        ret.append(bucketName);
        ret.append("&objectPath=");
        ret.append(tag);
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        ret.append("/");
        ret.append(imei);
        ret.append("&fileName=");
        ret.append(fileName);
        return ret.toString();
    }


    /**
     * Uses the fixed root "topissues" in place of a caller tag and adds the package name as the
     * last object path segment.
     */
    public static String addFDSTokenForTopIssues(final String bucketName,
            final String packageName,
            final String fileName) {
        String deviceName = Build.MODEL.replace(" ", "") + "_" + Utils.getDeviceName();
        StringBuffer ret = new StringBuffer();
        ret.append(addToken("YOUR_FDS_TOKEN_KEY", "" + Utils.getUTCTimeInSec()));
        ret.append("&bucketName=");
        ret.append(bucketName);
        ret.append("&objectPath=");
        ret.append("topissues");
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        ret.append("/");
        ret.append(packageName);
        ret.append("&fileName=");
        ret.append(fileName);
        return ret.toString();
    }

    /**
     * The object path is device/incremental build/hour bucket; the yyyyMMddHH bucket uses the
     * default time zone, so uploads within the same hour share a folder.
     */
    public static String addFDSTokenForI18N(final String bucketName, final String fileName) {

        String deviceName = Utils.getDeviceName();
        String date = new SimpleDateFormat("yyyyMMddHH").format(
                new Date(System.currentTimeMillis()));

        StringBuffer ret = new StringBuffer();
        ret.append(addToken("YOUR_FDS_TOKEN_KEY", "" + Utils.getUTCTimeInSec()));
        ret.append("&bucketName=");
        ret.append(bucketName);
        ret.append("&objectPath=");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        ret.append("/");
        ret.append(date);
        ret.append("&fileName=");
        ret.append(fileName);
        return ret.toString();
    }

    /**
     * Builds tag/MODEL_device/date/fileNameTag, where the date of first use is remembered per
     * fileNameTag in preferences and reused later, keeping all parts of one report in the same
     * dated folder.
     */
    public static String addFDSObjectPath(final Context context,
            final String tag, final String fileName) {
        String deviceName = Build.MODEL.replace(" ", "") + "_" + Utils.getDeviceName();
        StringBuffer ret = new StringBuffer();
        String fileNameTag;
        String date = new SimpleDateFormat("yyyy.MM.dd").format(
            new Date(System.currentTimeMillis()));
        // fileNameTag is the text before the last "(" or, failing that, before the last "_"; for
        // example "modem(2)_x" gives "modem" and "kernel_123" gives "kernel". A name with neither
        // character makes substring throw StringIndexOutOfBoundsException.
        if (fileName.contains("(")) {
            fileNameTag = fileName.substring(0, fileName.lastIndexOf("("));
        } else {
            fileNameTag = fileName.substring(0, fileName.lastIndexOf("_"));
        }
        // Once stored, a tag's date never changes, so later files with that tag go under the first
        // day's folder.
        if (PreferenceUtils.isExists(context,
            "systemdoctor_subsys_date_profile",
            fileNameTag)) {
            date = PreferenceUtils.getStringValue(context, "systemdoctor_subsys_date_profile", fileNameTag,
                date);
        } else {
            PreferenceUtils.setStringValue(context,
                "systemdoctor_subsys_date_profile",
                fileNameTag, date);
        }
        ret.append(tag);
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(date);
        ret.append("/");
        ret.append(fileNameTag);

        return ret.toString();
    }

    /**
     * Returns tag/model-with-dashes_buildLetter/incremental build, without any signature.
     */
    public static String addFDSObjectPathForCommon(final String tag) {
        String deviceName = Utils.getModel_New() + "_" + Utils.getMIUIBuild();

        StringBuffer ret = new StringBuffer();
        ret.append(tag);
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        return ret.toString();
    }

    /**
     * Like addFDSObjectPathForCommon with the type inserted right after tag.
     */
    public static String addFDSObjectPathForNSA(final String tag, final String type) {
        String deviceName = Utils.getModel_New() + "_" + Utils.getMIUIBuild();
        StringBuffer ret = new StringBuffer();
        ret.append(tag);
        ret.append("/");
        ret.append(type);
        ret.append("/");
        ret.append(deviceName);
        ret.append("/");
        ret.append(android.os.Build.VERSION.INCREMENTAL);
        return ret.toString();

    }

    /**
     * Sums file lengths under a directory recursively; null, missing, non-directory and unlistable
     * paths count as 0. isDirectory follows links, so linked directories are counted too.
     */
    public static long sizeOfDirectory(final File directory) {
        long size = 0;
        if (directory == null) {
            return size;
        }
        if (!directory.exists()) {
            logD(TAG, directory + " does not exist");
            return size;
        }
        if (!directory.isDirectory()) {
            logD(TAG, directory + " is not a directory");
            return size;
        }

        File[] files = directory.listFiles();
        if (files == null) {
            // null if security restricted
            return size;
        }

        for (int i = 0; i < files.length; i++) {
            File file = files[i];
            if (file.isDirectory()) {
                size += sizeOfDirectory(file);
            } else {
                try {
                    size += file.length();
                } catch (Exception e) {
                    logW(TAG, "sizeOfDirectory e:" + e.getMessage());
                }
            }
        }
        return size;
    }

    /**
     * Reads the flag by reflection so a missing class or field, or a non-Boolean value, gives
     * false instead of failing.
     */
    public static boolean isAlphaBuild() {
        try {
            Object value = Class.forName(
                "miui.os.Build").getField("IS_ALPHA_BUILD").get(null);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isDevBuild() {
        try {
            Object value = Class.forName(
                "miui.os.Build").getField("IS_DEVELOPMENT_VERSION").get(null);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean isStableBuild() {
        try {
            Object value = Class.forName(
                "miui.os.Build").getField("IS_STABLE_VERSION").get(null);
            if (value instanceof Boolean) {
                return ((Boolean) value).booleanValue();
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Picks one letter with alpha taking precedence over stable and stable over development, and
     * the empty string when none of the flags is set.
     */
    public static String getMIUIBuild() {
        return isAlphaBuild() ? "A" : isStableBuild() ? "S" : isDevBuild() ? "D" : "";
    }

    /**
     * Replaces spaces with dashes, unlike getModel which removes them.
     */
    public static String getModel_New() {
        return Build.MODEL.replaceAll(" ", "-");
    }

    /**
     * @see #getMd5(byte[])
     */
    public static String getHashedIMEI() {
        // The empty string stands in for a missing IMEI instead of hashing it.
        String imei = getIMEI();
        return !TextUtils.isEmpty(imei) ? getMd5(imei) : "";
    }

    /**
     *
     * @param data
     * @return [0-9; a-f] 长度为32为的字符串，如
     *         4be1c1c578cfefc1961fcb75ac018e9c
     */
    public static String getMd5(byte[] data) {
        String hashString = "";
        if (data != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                digest.update(data);
                BigInteger hashInt = new BigInteger(1, digest.digest());
                // BigInteger with signum 1 treats the digest as unsigned, and %032X zero-pads to
                // 32 digits so digests with leading zero bytes keep their length; the result is
                // then lowercased.
                hashString = String.format("%1$032X", hashInt);
            } catch (Exception e) {
            }
        }
        return hashString.toLowerCase();
    }

    /**
     * @see #getMd5(byte[])
     */
    public static String getMd5(String value) {
        // Text is turned into bytes with the default charset; an empty or null value gives the
        // empty string.
        return TextUtils.isEmpty(value) ? "" : getMd5(value.getBytes());
    }

    /**
     *
     * @param map
     * @return k1=v1{sp}k2=v2{sp}k3=v3
     */
    protected static String joinMap(Map<String, String> map, String sp) {
        // Order follows the map's iteration order, so a HashMap gives no fixed order; for example
        // a=1 and b=2 with "; " give "a=1; b=2" or "b=2; a=1".
        if (map == null)
            return null;
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<String, String>> entries = map.entrySet();
        int i = 0;
        for (Map.Entry<String, String> entry : entries) {
            if (i > 0) {
                sb.append(sp);
            }
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key);
            sb.append("=");
            sb.append(value);
            i++;
        }
        return sb.toString();
    }

    /**
     * Sends postParams as a form POST, encrypted with the account token's security key unless in
     * test mode, and returns the decrypted body of a 200 or 302 reply. A 401 invalidates the token
     * and, when retry is true, tries once more; every other outcome returns null.
     */
    public static String communicateWithFeedbackServer(final Context context,
        final Map<String, String> postParams, final String url, boolean retry) {
        Log.d(TAG, "start communicateWithFeedbackServer, url=" + url);
        HttpURLConnection conn = null;
        int code;

        // These lookups run outside the try block, so anything they throw reaches the caller
        // instead of becoming a null result.
        Map<String, String> cookies = AccountUtil.getAccountCookie(
                "miuifeedbackapi", context);
        final String serviceToken = AccountUtil.getServiceToken(context,
                "miuifeedbackapi");
        // The security part of the extended token is the AES key used both to encrypt the
        // parameters and to decrypt the reply.
        final String tokenSecurity = ExtendedAuthToken.parse(serviceToken).security;
        final CryptCoder coder = new AESCoder(tokenSecurity);
        String s;
        try {
            SSLContext sslContext;
            sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers plus a null random source make the context use the
            // platform defaults.
            sslContext.init(null, null, null);

            Map<String, String> requestParams;
            // In test mode parameters travel unencrypted and the reply is read as plain text,
            // matching the decrypt branch below.
            if (!Globals.IS_TEST_FEEDBACK) {
                requestParams = RequestSecureRequest.encryptParams("POST",
                        url, postParams, tokenSecurity, coder);
            } else {
                requestParams = postParams;
            }
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(sslContext
                        .getSocketFactory());
            }
            // Redirects are not followed, so a 302 reply is handled as success and its own body is
            // read.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(30 * 1000);
            conn.setReadTimeout(30 * 1000);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            // add the cookie
            if (cookies != null) {
                conn.setRequestProperty("Cookie", joinMap(cookies, "; "));
            }

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.connect();
            List<NameValuePair> nameValuePairs = ObjectUtils
                    .mapToPairs(requestParams);
            if (nameValuePairs != null) {
                String content = URLEncodedUtils.format(nameValuePairs,
                        "UTF-8");
                OutputStream os = conn.getOutputStream();
                BufferedOutputStream bos = new BufferedOutputStream(os);
                try {
                    bos.write(content.getBytes("UTF-8"));
                } finally {
                    com.xiaomi.accountsdk.utils.IOUtils.closeQuietly(bos);
                }
            }
            // getResponseCode completes the request after the body has been written and closed.
            code = conn.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                Log.w(TAG, "Unauthorized to communicate with server.");
                AccountManager.get(context).invalidateAuthToken(
                        "com.xiaomi", serviceToken);
                // The recursive call passes false, so a second 401 returns null instead of
                // looping.
                if (retry) {
                    return communicateWithFeedbackServer(context, postParams,
                            url, false);
                } else {
                    return null;
                }
            } else if (code != HttpURLConnection.HTTP_OK
                    && code != HttpURLConnection.HTTP_MOVED_TEMP) {
                // Any status other than 200, 302 or 401 ends the call with null.
                logE(TAG, "Unsupported http code. code=" + code);
                return null;
            } else {
                StringBuilder sb = new StringBuilder();
                BufferedReader br = new BufferedReader(new InputStreamReader(
                        conn.getInputStream()), 1024);
                String line = null;
                try {
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                } finally {
                    com.xiaomi.accountsdk.utils.IOUtils.closeQuietly(br);
                }
                // Lines are joined without newlines before decryption, so the body is treated as
                // one encoded string.
                if (!Globals.IS_TEST_FEEDBACK) {
                    s = coder.decrypt(sb.toString());
                } else {
                    s = sb.toString();
                }
                logD(TAG, "communicateWithFeedbackServer response=" + s);
            }
        } catch (CipherException e) {
            logE(TAG, "CipherException:" + e);
            return null;
        } catch (IOException e) {
            logE(TAG, "IOException:" + e);
            return null;
        } catch (Exception e) {
            logE(TAG, "Exception:" + e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return s;
    }

    /**
     * Wraps the JSON as the single "data" field; the uuid is added only in test mode, when no
     * encryption is applied.
     */
    public static Map<String, String> makePostParams(Context context, JSONObject param) {
        Map<String, String> postParams = new HashMap<String, String>();
        postParams.put("data", param.toString());
        if (Globals.IS_TEST_FEEDBACK) {
            postParams.put("uuid", getXiaomiAccountName(context));
        }
        return postParams;
    }

    /**
     * Off secure boot this is always true. On secure boot it is true only when uploads are
     * disabled and a download image URL is stored; then mipush_flashed decides if present, and
     * otherwise the result is true.
     */
    public static boolean isDebugPolicyFlashed(Context context) {
        if (!Globals.isSecureBoot()) {
            return true;
        }
        // The enable check compares the stored string case-insensitively with "false"; since
        // isExists is checked first, the "true" default is never used to decide.
        if (PreferenceUtils.isExists(context,
                        "systemdoctor_subsys_upload_profile",
                        "enable")
                && PreferenceUtils.getStringValue(context,
                    "systemdoctor_subsys_upload_profile",
                    "enable", "true")
                    .equalsIgnoreCase("false")
                && PreferenceUtils.isExists(context,
                    "systemdoctor_subsys_upload_profile",
                    "download_image_url")
                && !TextUtils.isEmpty(PreferenceUtils.getStringValue(
                      context, "systemdoctor_subsys_upload_profile",
                      "download_image_url", ""))) {
            // without a recorded flash state the policy counts as flashed
            if (PreferenceUtils.isExists(context, "systemdoctor_subsys_upload_profile",
                    "mipush_flashed")) {
                return PreferenceUtils.getStringValue(context, "systemdoctor_subsys_upload_profile",
                     "mipush_flashed", "false").equalsIgnoreCase("true");
            }
            return true;

        } else {
            return false;
        }

    }

    /**
     * Closes a stream and logs an IOException instead of throwing it; null is ignored.
     */
    public static void closeQuietley(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                Log.e("IOUtils", "IOException", e);
            }
        }
    }

    /**
     * Inflates a gzip file into file in 4 KiB blocks; on error the stack trace is printed and the
     * output may be partial or empty.
     */
    public static void decompressGZip(File zipfile, File file) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPInputStream gis = null;
        int count;
        byte data[] = new byte[4096];

        try {
            fis = new FileInputStream(zipfile);
            fos = new FileOutputStream(file);

            gis = new GZIPInputStream(fis);
            while ((count = gis.read(data, 0, 4096)) != -1) {
                fos.write(data, 0, count);
            }
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            closeQuietley(gis);
            closeQuietley(fos);
            closeQuietley(fis);
        }
    }


    /**
     * Gzips file into zipfile in 4 KiB blocks; on error the stack trace is printed and zipfile may
     * be left incomplete.
     */
    public static void compressGzip(File file, File zipfile) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        GZIPOutputStream gos = null;
        int count;
        byte data[] = new byte[4096];

        try {
            fis = new FileInputStream(file);
            fos = new FileOutputStream(zipfile);

            gos = new GZIPOutputStream(fos);

            while ((count = fis.read(data, 0, 4096)) != -1) {
                gos.write(data, 0, count);
            }
            // finish writes the remaining compressed data and the gzip trailer into fos, which
            // must happen before the finally block closes fos underneath gos.
            gos.finish();
            gos.flush();
        } catch (IOException e1) {
            e1.printStackTrace();
        } finally {
            closeQuietley(fis);
            closeQuietley(fos);
            closeQuietley(gos);
        }
    }

    /**
     * Above KitKat checks whether packageName is in any foreground process's package list; on
     * older releases it compares with the top activity of the first running task. Any exception,
     * including a null process list, gives false.
     */
    public static boolean isForegroundVisibleRunning(Context context, String packageName) {
        try {
            ActivityManager am = (ActivityManager) context.getSystemService(
                                     Context.ACTIVITY_SERVICE);

            // Newer releases restrict getRunningTasks, which is why the process importance list is
            // used there instead.
            if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {

                List<ActivityManager.RunningAppProcessInfo> runningProcesses
                        = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                    if (processInfo.importance
                            == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        for (String activeProcess : processInfo.pkgList) {
                            Utils.logD(TAG, "foreground package:" + activeProcess);
                            if (activeProcess.equals(packageName)) {
                                Utils.logD(TAG, packageName + ":isForegroundRunning():true");
                                return true;
                            }
                        }
                    }
                }
            } else {

                // get(0) throws when no task is returned, which ends in the catch and gives false.
                ComponentName componentInfo = am.getRunningTasks(
                        1).get(0).topActivity;
                if (componentInfo.getPackageName().equals(packageName))  {
                    Utils.logD(TAG, packageName + ":isForegroundRunning():false");
                    return true;
                }
            }
        } catch (Exception e) {
            Utils.logE(TAG, "isForegroundRunning()" + e);
        }
        Utils.logD(TAG, packageName + ":isForegroundRunning():false");
        return false;
    }



    /**
     * Closes and ignores any exception, including runtime ones; null is ignored.
     */
    public static void closeQuitely(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Creates parent directories and then an empty file if none exists; an existing file is left
     * untouched.
     */
    public static void mkfile(String path) {
        try {
            File file = new File(path);
            mkParentDirs(path);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            Utils.logI(TAG, "mkfile failed");
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a path without a parent or when the parent already exists.
     */
    private static void mkParentDirs(String path) {
        File file = new File(path);
        File parentFile = file.getParentFile();
        if (parentFile != null && !parentFile.exists()) {
            parentFile.mkdirs();
        }
    }

    /**
     * Fills the JSON with build properties and Globals values plus appId; an exception stops
     * filling and leaves the keys added so far.
     */
    public static void fillSendParam(JSONObject param, int appId) {
        try {
            param.put("model", Build.MODEL);
            param.put("deviceName", Utils.getDeviceName());
            param.put("osVersion", android.os.Build.VERSION.RELEASE);
            param.put("miVersion", android.os.Build.VERSION.INCREMENTAL);
            param.put("productBoard", Build.BOARD);
            param.put("productHardware", Build.HARDWARE);
            param.put("productManufacturer", Build.MANUFACTURER);

            param.put("language" , Locale.getDefault().toString());
            param.put("region", Globals.REGION);
            param.put("customizer", Globals.CUSTOME);
            param.put("miuiBigVersion", Globals.BIG_VERSION);
            param.put("buildId",Build.DISPLAY);
            param.put("buildType", Build.TYPE);
            param.put("codeName", android.os.Build.VERSION.CODENAME);
            param.put("maxFreq", Globals.MAX_FREQ_VALUE);
            param.put("buildProduct", Build.PRODUCT);
            param.put("serialNo", Globals.SERIAL_NO_VALUE);
            param.put("appId", appId);

        } catch (Exception e) {
            Log.e(TAG, "fillSendParam", e);
        }
    }

    /**
     * Adds the account uuid when requested and the IMEI value only on non-international builds,
     * after the common fields from fillSendParam.
     */
    public static void fillWholeSendParam(Context context, JSONObject param,
                        int appId, boolean needAccount) {
        fillSendParam(param, appId);
        try {
            if (needAccount) {
                param.put("uuid", getXiaomiAccountName(context));
            }
            if(!Build.IS_INTERNATIONAL_BUILD) {
                param.put("imei", getEncryptedIMEI(context));
            }
        } catch (Exception e) {
            Log.e(TAG, "fillWholeSendParam", e);
        }
    }

    /**
     * Logs in on first use and caches the uuid; a null uuid from the login leaves the cache empty
     * so the next call tries again.
     */
    public static String getXiaomiAccountName(Context context) {
        if (mMiliaoAccount == null) {
            loginMiliao(context);
        }
        return mMiliaoAccount;
    }

    /**
     * Logs in through MiliaoAccountManager, stores its uuid, and reports success as whether a
     * token was obtained.
     */
    public static boolean loginMiliao(Context context) {
        MiliaoAccountManager manager = MiliaoAccountManager.getInstance();
        manager.login(context);
        mMiliaoAccount = manager.getUuid();
        return manager.getToken() != null;
    }

    /**
     * Takes the first account of type com.xiaomi and starts an auth token request of the given
     * token type without waiting for it; the account is returned whenever the request object is
     * non-null, so success of the token is never checked.
     */
    public static Account getAccountByAuthToken(Context context, String authToken) {
        Account account = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType("com.xiaomi");
        if (accounts.length > 0) {
            // notifyAuthFailure is true, so a missing token may cause the system to post a sign-in
            // notification.
            AccountManagerFuture<Bundle> future = accountManager.getAuthToken(accounts[0],
                    authToken, true, null, null);
            if (future != null) {
                account = accounts[0];
            }
        }
        return account;
    }

    /**
     * Returns the first account of the given type, or null when there is none.
     */
    public static Account getAccount(final Context context, final String accountType) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(accountType);
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Formats with the default locale, so digits follow that locale's numbering and can differ
     * from ASCII digits in some locales.
     */
    public static String getNumberString(final int number) {
        return String.format(Locale.getDefault(), "%d", number);
    }
}
