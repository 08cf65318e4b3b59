/*
 * Turns Android uids, timing records and millisecond durations into readable names, ordered lists
 * and text. Uids below the first application uid map to fixed system names through the AID
 * constants and a name table that must stay aligned with them. Other uids resolve through the
 * PackageManager or a label helper. TimerEntry objects carry per-uid totals, and sortTimerEntry
 * orders them longest first with a shared comparator. formatDuration breaks a millisecond count
 * into day-to-millisecond parts.
 */
package com.xiaomi.systemdoctor.bean.base;

import android.content.Context;
import android.os.Process;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.util.PkgInfoHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class SystemDoctorUtil {
    /**
     * Values run without gaps from 1000 to 1061, with root apart at 0, so uid minus AID_SYSTEM
     * indexes ANDROID_IDS_INFO.
     */
    public static final int AID_ROOT             = 0;
    public static final int AID_SYSTEM           = 1000;
    public static final int AID_RADIO            = 1001;
    public static final int AID_BLUETOOTH        = 1002;
    public static final int AID_GRAPHICS         = 1003;
    public static final int AID_INPUT            = 1004;
    public static final int AID_AUDIO            = 1005;
    public static final int AID_CAMERA           = 1006;
    public static final int AID_LOG              = 1007;
    public static final int AID_COMPASS          = 1008;
    public static final int AID_MOUNT            = 1009;
    public static final int AID_WIFI             = 1010;
    public static final int AID_ADB              = 1011;
    public static final int AID_INSTALL          = 1012;
    public static final int AID_MEDIA            = 1013;
    public static final int AID_DHCP             = 1014;
    public static final int AID_SDCARD_RW        = 1015;
    public static final int AID_VPN              = 1016;
    public static final int AID_KEYSTORE         = 1017;
    public static final int AID_USB              = 1018;
    public static final int AID_DRM              = 1019;
    public static final int AID_MDNSR            = 1020;
    public static final int AID_GPS              = 1021;
    public static final int AID_UNUSED1          = 1022;
    public static final int AID_MEDIA_RW         = 1023;
    public static final int AID_MTP              = 1024;
    public static final int AID_UNUSED2          = 1025;
    public static final int AID_DRMRPC           = 1026;
    public static final int AID_NFC              = 1027;
    public static final int AID_SDCARD_R         = 1028;
    public static final int AID_CLAT             = 1029;
    public static final int AID_LOOP_RADIO       = 1030;
    public static final int AID_MEDIA_DRM        = 1031;
    public static final int AID_PACKAGE_INFO     = 1032;
    public static final int AID_SDCARD_PICS      = 1033;
    public static final int AID_SDCARD_AV        = 1034;
    public static final int AID_SDCARD_ALL       = 1035;
    public static final int AID_LOGD             = 1036;
    public static final int AID_SHARED_RELRO     = 1037;
    public static final int AID_DBUS             = 1038;
    public static final int AID_TLSDATE          = 1039;
    public static final int AID_MEDIA_EX         = 1040;
    public static final int AID_AUDIOSERVER      = 1041;
    public static final int AID_METRICS_COLL     = 1042;
    public static final int AID_METRICSD         = 1043;
    public static final int AID_WEBSERV          = 1044;
    public static final int AID_DEBUGGERD        = 1045;
    public static final int AID_MEDIA_CODEC      = 1046;
    public static final int AID_CAMERASERVER     = 1047;
    public static final int AID_FIREWALL         = 1048;
    public static final int AID_TRUNKS           = 1049;
    public static final int AID_NVRAM            = 1050;
    public static final int AID_DNS              = 1051;
    public static final int AID_DNS_TETHER       = 1052;
    public static final int AID_WEBVIEW_ZYGOTE   = 1053;
    public static final int AID_VEHICLE_NETWORK  = 1054;
    public static final int AID_MEDIA_AUDIO      = 1055;
    public static final int AID_MEDIA_VIDEO      = 1056;
    public static final int AID_MEDIA_IMAGE      = 1057;
    public static final int AID_TOMBSTONED       = 1058;
    public static final int AID_MEDIA_OBB        = 1059;
    public static final int AID_ESE              = 1060;
    public static final int AID_OTA_UPDATE              = 1061;

    /**
     * Entry i names uid 1000 + i, so 1010 gives index 10, "wifi", and 1061 gives index 61,
     * "ota_update". The 62 entries must keep this order when an id is added. The null slots match
     * AID_UNUSED1 and AID_UNUSED2.
     */
    public static final String[] ANDROID_IDS_INFO = new String[]{
            "Android OS","telephony","bluetooth","graphics",
            "input","audio","camera","log",
            "compass","mountd","wifi","adb",
            "install","mediaserver","dhcp","sdcard_rw",
            "vpn","keystore","usb","drm",
            "mdnsr","gps",null,"media_rw",
            "mtp",null,"drmrpc","nfc",
            "sdcard_r","clat","loop_radio","mediadrm",
            "package_info","sdcard_pics","sdcard_av","sdcard_all",
            "logd","shared_relro","dbus","tlsdate",
            "mediaextractor","audioserver","metrics_collector","metricsd",
            "webservd","debuggerd","mediacodec","cameraserver",
            "firewalld","trunksd","nvram","dns",
            "dns_tether","webview_zygote","vehicle_network","media_audio",
            "media_vidio","media_image","tombstoned","media_obb",
            "ese","ota_update"};

    /**
     * Mutable holder that the comparator below orders by mTime alone.
     */
    public static final class TimerEntry {
        // Uid that owns this timer.
        public int mUid;
        // Title of this timer.
        public String mName;
        // Total time.
        public long mTime;
        // Number of times counted.
        public int mCount;

        public TimerEntry(int uid, String name, long time, int count) {
            mUid = uid;
            mName = name;
            mTime = time;
            mCount = count;
        }
    }
    /**
     * Sorts in descending order of mTime by comparing rather than subtracting, so large long times
     * can't overflow an int result. Equal times return 0.
     */
    static final Comparator<TimerEntry> timerComparator = new Comparator<TimerEntry>() {
        @Override
        public int compare(TimerEntry lhs, TimerEntry rhs) {
            long lhsTime = lhs.mTime;
            long rhsTime = rhs.mTime;
            if (lhsTime < rhsTime) {
                return 1;
            }
            if (lhsTime > rhsTime) {
                return -1;
            }
            return 0;
        }
    };
    /**
     * Sorts the caller's list in place, longest time first. Collections.sort is stable, so entries
     * with equal times keep their original order.
     */
    public static void sortTimerEntry(ArrayList<TimerEntry> timers) {
        Collections.sort(timers, timerComparator);
    }
    /**
     * Starts from the first package the PackageManager gives for the uid, then lets the fixed
     * system names override it. Returns null when no package exists and no rule matches, as it
     * does for a non-root uid below 1000.
     */
    public static String getPackageNameByUid(Context context, int uid) {
        String ret = null;

        String[] packages = context.getPackageManager().getPackagesForUid(uid);
        if (packages != null && packages.length > 0) {
            ret = packages[0];
        }
        // Root takes a fixed name whether or not any package was found.
        if (uid == AID_ROOT) {
            ret = "Android System";
        } else if (uid < Process.FIRST_APPLICATION_UID) {
            // Uids 1000 to 1061 fall in the table, so 1013 gives "mediaserver" even when a package
            // exists. Uids 1022 and 1025 yield null. Uid 2950 gives index 1950, which is past the
            // table, so the else-if sets it.
            int index = uid - AID_SYSTEM;
            if (index >= 0 && index < ANDROID_IDS_INFO.length) {
                ret = ANDROID_IDS_INFO[index];
            } else if (uid == 2950) {
                ret = "qti diag";
            }
        }

        return ret;
    }
    /**
     * Returns "un_known" for a negative uid. Root and system get string resources, and every other
     * uid goes to PkgInfoHelper.
     */
    public static String getLableNameFromUID(Context context, int uid) {
        String mLableName = "un_known";
        if (uid >= 0) {
            switch (uid) {
                case AID_ROOT:
                    mLableName = context.getString(R.string.process_kernel_label);
                    break;
                case AID_SYSTEM:
                    mLableName = context.getString(R.string.process_system_label);
                    break;
                default:
                    mLableName = PkgInfoHelper.getLableFromUID(context, uid);
                    break;
            }
        }
        return mLableName;
    }

    /**
     * Splits the duration into days, hours, minutes, seconds and milliseconds by repeated division
     * and subtraction. It prints only the nonzero parts, largest first, each followed by a space,
     * so the text ends in a space. For example, 90061001 gives "1d 1h 1m 1s 1ms ". Zero or a
     * negative value returns an empty string.
     */
    public static String formatDuration(long duration) {
        String result = "";
        if (duration <= 0) {
            return "";
        }

        long days = 0;
        long hours = 0;
        long minutes = 0;
        long seconds = 0;
        long milliseconds = 0;
        if (duration > 0) {
            if (duration > TimeUnit.DAYS.toMillis(1)) {
                days = duration / TimeUnit.DAYS.toMillis(1);
                duration -= days * TimeUnit.DAYS.toMillis(1);
            }
            if (duration > TimeUnit.HOURS.toMillis(1)) {
                hours = duration / TimeUnit.HOURS.toMillis(1);
                duration -= hours * TimeUnit.HOURS.toMillis(1);
            }
            if (duration > TimeUnit.MINUTES.toMillis(1)) {
                minutes = duration / TimeUnit.MINUTES.toMillis(1);
                duration -= minutes * TimeUnit.MINUTES.toMillis(1);
            }
            if (duration > TimeUnit.SECONDS.toMillis(1)) {
                seconds = duration / TimeUnit.SECONDS.toMillis(1);
                duration -= seconds * TimeUnit.SECONDS.toMillis(1);
            }
            // Whatever is left after the seconds step is the millisecond part.
            if (duration > 0) {
                milliseconds = duration;
            }
        }
        StringBuilder formatted = new StringBuilder();
        formatted.setLength(0);

        if (days > 0) {
            formatted.append("" + days + "d ");
        }

        if (hours > 0) {
            formatted.append("" + hours + "h ");
        }

        if (minutes > 0) {
            formatted.append("" + minutes + "m ");
        }

        if (seconds > 0) {
            formatted.append("" + seconds + "s ");
        }

        if (milliseconds > 0) {
            formatted.append("" + milliseconds + "ms ");
        }
        result = formatted.toString();
        return result;

    }
}
