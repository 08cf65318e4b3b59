/*
 * Gathers the constants the rest of the app reads. These include storage paths under the app cache
 * folder and on shared storage, request and response field keys, preference store names and keys,
 * service endpoints, and numeric codes for problem types, bugreport levels and service states.
 * Most values are literals. Several are computed once while the class initializes, from build
 * fields, system properties, the default locale, a marker file and the nested FeedbackUrl class.
 * Those values reflect the device state at first use and never change afterwards.
 */
package com.xiaomi.systemdoctor.util;

import java.io.File;
import java.util.Locale;

import miui.os.Build;

/**
 * All members are static, so the class carries no per-instance state. Static fields initialize in
 * declaration order, so a computed field can only rely on fields declared above it or on
 * FeedbackUrl.
 */
public class Globals {

    public static final String TAG = "SystemDoctor_";
    /**
     * Base folder for every draft and outbox path built below; the shared-storage and device paths
     * further down do not derive from it.
     */
    public static final String ROOT_PATH = "/data/data/com.xiaomi.systemdoctor/cache";
    /**
     * Each box path joins ROOT_PATH and a folder name with the platform separator, so changing
     * ROOT_PATH moves all of them together.
     */
    public static final String DRAFT_BOX_PATH = ROOT_PATH + File.separator + "draft";
    public static final String OUT_BOX_PATH = ROOT_PATH + File.separator + "outbox";
    public static final String FEEDBACK_URL = "https://feedback.vendor.example/feedback/api/v1/klodata";
    /**
     * Both checks are exact, case-sensitive string comparisons. For example, a build of type
     * userdebug makes IS_USER_BUILD false.
     */
    public static final boolean IS_USER_BUILD = android.os.Build.TYPE.equals("user");
    public static final boolean IS_TEST_KEY_BUILD = android.os.Build.TAGS.equals("test-keys");
    /**
     * The && short-circuits, so on a user build the marker file is never looked up and the value
     * is false. On other builds the file check runs once, at class load. Creating or deleting the
     * marker later has no effect until the class loads again in a new process.
     */
    public static final boolean IS_TEST_FEEDBACK = !IS_USER_BUILD && isTestFeedback();
    /**
     * Built from FeedbackUrl.API_V2, whose domain depends on IS_TEST_FEEDBACK, declared above so
     * that it is set before FeedbackUrl reads it. Both values are fixed once, during static
     * initialization of the two classes.
     */
    public static final String FEEDBACK_URL_V2 = FeedbackUrl.API_V2 + "/feedbackdata";
    /**
     * Uses the same FeedbackUrl.API_V2 base as FEEDBACK_URL_V2; only the final path segment
     * differs.
     */
    public static final String FEEDBACK_UPDATE_URL = FeedbackUrl.API_V2 + "/editfeedbackdata";
    /**
     * Key strings for feedback fields. Code that builds or parses data sees only the string value,
     * so MILIAO_ACCOUNT appears as uuid. Editing the string changes the key, while renaming the
     * constant does not.
     */
    public static final String TITLE_ID = "titleId";
    public static final String PACKAGE_NAME = "packageName";
    public static final String SDK_VERSION = "sdkVersion";
    public static final String MILIAO_ACCOUNT = "uuid";
    public static final String APP_ID = "appId";
    /**
     * Obtained once through Utils.getIMEI while the class initializes, so this field keeps that
     * first value.
     */
    public static final String IMEI = Utils.getIMEI(); // IMEI number
    /**
     * Passes null as the default for the carrier property, unlike the empty-string defaults used
     * for the serial and frequency properties further down.
     */
    public static final String CUSTOME = SystemProperties.get("ro.carrier.name", null);
    public static final String REPORT_TIMESTAMP = "timestamp";
    public static final String APP_SERVER_ID = "appServerId";
    public static final String DEVICE_NAME = "deviceName";
    public static final String APP_NAME = "appName";
    public static final String DEVICE_MODEL = "model";
    public static final String DEVICE_IMEI = "imei";
    public static final String FORUM_IMG_URLS = "forumImg";
    public static final String FORUM_TITLE = "forumTitle";
    public static final String FORUM_LANG = "forumLang";
    public static final String SYSTEM_REGION = "region";
    public static final String SYSTEM_CUSTOME = "customizer";
    /**
     * Folder on shared storage. NSA_BUGREPORT_WLAN_LOG and its zip name below are bare file names,
     * not paths.
     */
    public static final String NSA_BUGREPORT_WLAN_LOGS_FOLDER = "/sdcard/wlan_logs";
    public static final String MEMORY_DRAFT_BOX_PATH = ROOT_PATH + File.separator + "memory_draft";
    public static final String MEMORY_OUT_BOX_PATH = ROOT_PATH + File.separator + "memory_outbox";

    public static final String COLLECT_LOGS_DRAFT_BOX_PATH = ROOT_PATH + File.separator + "collect_logs_draft";
    public static final String COLLECT_LOGS_OUT_BOX_PATH = ROOT_PATH + File.separator + "collect_logs_outbox";

    public static final String SUBSYS_REPORT_DRAFT_BOX_PATH = ROOT_PATH + File.separator + "subsys_report_draft";
    public static final String SUBSYS_REPORT_OUT_BOX_PATH = ROOT_PATH + File.separator + "subsys_report_outbox";
    public static final String SUBSYS_REPORT_OUT_BOX_PATH_TGZ = ROOT_PATH + File.separator + "subsys_report_outbox_tgz";

    /**
     * Source folder on shared storage, outside ROOT_PATH, unlike the subsys draft and outbox
     * folders above it.
     */
    public static final String SUBSYS_REPORT_ORIGINAL_PATH = "/sdcard/ramdump";

    /**
     * Two separate capture files in the same shared-storage folder, told apart only by the
     * trailing 0 or 1.
     */
    public static final String TCP_DUMP_PCAP0 = "/sdcard/MIUI/debug_log/common/tcpdump.pcap0";
    public static final String TCP_DUMP_PCAP1 = "/sdcard/MIUI/debug_log/common/tcpdump.pcap1";
    public static final String COREDUMP_LOGS_OUT_BOX_PATH = ROOT_PATH + File.separator + "coredump_logs_outbox";
    public static final String BATT_INFO_OUT_BOX_PATH = ROOT_PATH + File.separator + "battinfo";
    /**
     * Again the value is what matters: ANDROID_VERSION holds osVersion and PRODUCT holds
     * buildProduct, so match server fields by string, not by constant name.
     */
    public static final String FEEDBACK_ID = "feedbackId";
    public static final String PROBLEM_CLASS = "problemClass";
    public static final String NETWORK_NAME = "networkName";
    public static final String NETWORK_TYPE = "networkType";
    public static final String PHONE_TYPE = "phoneType";
    public static final String ANDROID_VERSION = "osVersion";
    public static final String FEEDBACK_VERSION = "feedbackVersion";
    public static final String APP_VERSION_NAME = "appVersionName";
    public static final String APP_VERSION_CODE = "appVersionCode";
    public static final String CODE_NAME = "codeName";
    public static final String MIUI_VERSION = "miVersion";
    public static final String BUILD_ID = "buildId";
    public static final String PRODUCT_MANUFACTURER = "productManufacturer";
    public static final String PRODUCT_HARDWARE = "productHardware";
    public static final String PRODUCT_BOARD = "productBoard";
    public static final String PRODUCT = "buildProduct";
    public static final String C_USER_ID = "cUserId";
    public static final String MIUI_BIG_VERSION = "miuiBigVersion";
    public static final String SYSTEM_LANGUAGE = "language";
    public static final String PROBLEM_TYPE = "problemType";
    public static final String PROBLEM_TYPE_NUM_STRING = "problemTypeNumString";
    public static final String DESCRIPTION_CONTENT = "content";
    public static final String LOG_URL = "logFile";
    public static final String SERIAL_NO = "serialNo";
    public static final String AUTH_TOKEN_TYPE = "micloud";
    public static final String SERVICE_TOKEN = "serviceToken";
    public static final String PROBLEM_DETAIL = "problemDetail";
    public static final String BUILD_TYPE = "buildType";
    public static final String MSG_TAGID = "msgTagid";
    public static final String SYSTEM_APP_TYPE = "systemapp";
    public static final String SCREENSHOOT_PIC = "meta";

    public static final String FEEDBACK_SALT = "FEEDBACK_SALT_PLACEHOLDER";
    public static final int NOTIFICATION_ID = 0;
    public static final String NSA_BUGREPORT_WLAN_LOG = "wlan_log";
    public static final String NSA_BUGREPORT_WLAN_LOG_ZIP = "wlan_log.zip";
    public static final String NSA_BUGREPORT_TYPE_MODEM = "modem";
    public static final String NSA_BUGREPORT_TYPE_WIFI = "wifi";

    public static final int INTERNAL_USER_TIME_OUT = 52;

    public static final String COMMON_UPLOAD_URL = "common_upload_url";
    public static final String COMMON_UPLOAD_METHOD = "common_upload_method";

    //AES/ECB/PKCS5Padding
    public static final String AES_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";
    /**
     * Only a key string. FeedbackUrl.JIRA_COMMENT has the same name but is a full endpoint URL, so
     * references must be qualified to pick the intended one.
     */
    public static final String JIRA_COMMENT = "comment";

    public static final String KEY_NOT_PROMPT = "not_prompt";
    public static final String KEY_ALLOW_LOG_UPLOAD = "allow_upload";

    public static final String SUBSYS_IMAGE_DOWNLOAD_PATH = "/data/system/whetstone";

    /**
     * Periods in milliseconds: 60*60*1000 = 3,600,000 for one hour, 30*60*1000 = 1,800,000 for
     * half an hour, and 5*60*1000 = 300,000 for five minutes. The L suffix makes the last
     * multiplication long.
     */
    public static final long SUBSYS_PERIOD_ONE_HOUR = 60 * 60 * 1000L;
    public static final long SUBSYS_PERIOD_HALF_HOUR = 30 * 60 * 1000L;
    public static final long MODEN_PERIOD_FIVE_MINUTES = 5 * 60 * 1000L;

    /**
     * for debug
     */
    public static final boolean DEBUG = false;
    /**
     * Fixed Chinese text rather than localized resources, so these titles do not follow LANGUAGE.
     */
    public static final String POWER_APP_NAME = "耗电与发热";
    public static final String POWER_CONSUMING_PACKAGE_NAME = "com.miui.device.powerconsuming";
    public static final String HOT_TEMP_SCREEN_OFF_TITLE = "灭屏高温异常";
    public static final String NIGHT_POWER_ABNORMAL_TITLE = "夜间耗电异常";
    public static final String KLO_PROC_SERIAL_NUM = "/proc/serial_num";
    /**
     * Written as a full literal path inside the draft folder rather than derived from
     * DRAFT_BOX_PATH, so it does not follow a change to ROOT_PATH.
     */
    public static final String POWER_DIAGNOSE_RESTUL = "/data/data/com.xiaomi.systemdoctor/cache/draft/power_diagnose_result.log";
    public static final String WARM_RESET = "/sys/module/msm_poweroff/parameters/warm_reset";
    public static final String MAX_FREQ = "maxFreq";
    /**
     * Read once during class initialization, with an empty string passed as the default when the
     * property is absent.
     */
    public static final String SERIAL_NO_VALUE = SystemProperties.get("ro.serialno", "");
    public static final String MAX_FREQ_VALUE = SystemProperties.get("ro.soc.maxfreq", "");
    public static final String SYSTEM_DOCTOR_TITLE = "系统医生反馈";
    /**
     * Falls back to CN when the region property is unset.
     */
    public static final String REGION = SystemProperties.get("ro.miui.region", "CN");
    /**
     * Captured once in Locale.toString form; for example, language en with country US gives en_US.
     * A locale change after class load is not reflected.
     */
    public static final String LANGUAGE = Locale.getDefault().toString();
    public static final String BIG_VERSION = SystemProperties.get("ro.miui.ui.version.name");
    /**
     * Raw partition paths addressed by name, plus a binary file under the persist partition.
     */
    public static final String MSADP_DEVICE = "/dev/block/bootdevice/by-name/msadp";
    public static final String BATT_INFO = "/persist/subsys/batt_info.bin";
    public static final String APDP_DEVICE = "/dev/block/bootdevice/by-name/apdp";

    public static final String PREF_PRIVACY = "systemdoctor_privacy_settings";

    /**
     * Each profile is its own preference store, named by a PREF_NAME constant. Keys such as enable
     * repeat across the coredump, subsys and internal-user profiles, so a key only has meaning
     * together with its store name.
     */
    public static final String PREF_NAME_ABF_PROFILE = "upload_ABF_bugreport_profile";
    public static final String PREF_KEY_ABF_LAST_UPLOAD_TIME = "last_upload_time";
    public static final String PREF_KEY_ABF_REBOOT_COUNT = "abnormalReboot_count";

    public static final String PREF_NAME_COREDUMP_UPLOAD_PROFILE = "klobugreport_coredump_profile";
    public static final String PREF_KEY_COREDUMP_UPLOAD_PROFILE_ENABLE = "enable";
    public static final String PREF_KEY_COREDUMP_UPLOAD_PROFILE_NAME = "upload";
    public static final String PREF_KEY_COREDUMP_UPLOAD_PROFILE_LAST_UPDATE_TIME_OF_THIS_FILE = "last_update_time_of_this_file";
    /**
     * Defaults are held as strings (false, true, and a count of 100), so the reader has to parse
     * them. Only the last-update-time default is a long, with value 0.
     */
    public static final String PREF_DEFAULT_COREDUMP_UPLOAD_PROFILE_ENABLE = "false";
    public static final long PREF_DEFAULT_COREDUMP_UPLOAD_PROFILE_LAST_UPDATE_TIME_OF_THIS_FILE = 0;

    public static final String PREF_NAME_SUBSYS_UPLOAD_PROFILE = "systemdoctor_subsys_upload_profile";
    public static final String PREF_DEFAULT_SUBSYS_UPLOAD_PROFILE_ENABLE = "true";
    public static final String PREF_DEFAULT_SUBSYS_THRESHOLD_PROFILE_MAX_COUNT = "100";
    public static final String PREF_KEY_SUBSYS_DOWNLOAD_IMAGE_NAME = "download_image_name";
    public static final String PREF_KEY_SUBSYS_DOWNLOAD_IMAGE_PATH = "download_image_path";
    public static final String PREF_KEY_SUBSYS_DOWNLOAD_IMAGE_URL = "download_image_url";
    public static final String PREF_KEY_SUBSYS_DOWNLOAD_IMAGE_ID = "download_image_id";
    public static final String PREF_KEY_SUBSYS_UPLOAD_RAMDUMP_ENABLE = "upload_ramdump";
    public static final String PREF_KEY_SUBSYS_MIPUSH_IMAGE_ENABLE = "mipush";
    public static final String PREF_KEY_SUBSYS_MIPUSH_IMAGE_FLASHED = "mipush_flashed";
    public static final String PREF_KEY_SUBSYS_UPLOAD_PROFILE_ENABLE = "enable";
    public static final String PREF_KEY_SUBSYS_UPLOAD_PROFILE_MAX_COUNT_TOTAL = "max_count_total";

    public static final String PREF_NAME_INTERNAL_USER_PROFILE = "klobugreport_internal_user_profile";
    public static final String PREF_KEY_INTERNAL_USER_ENABLE = "enable";
    public static final String PREF_KEY_INTERNAL_USER_PERIOD = "period";
    public static final String PREF_KEY_INTERNAL_USER_BUGREPORT_LEVEL = "level";
    public static final String PREF_KEY_INTERNAL_USER_ANYLYSIS_FLAG = "analysis_flag";
    public static final String PREF_KEY_INTERNAL_USER_SN = "sn";

    public static final String PREF_NAME_SUBSYS_DATE_PROFILE = "systemdoctor_subsys_date_profile";

    /**
     * SP_KEY_DATA, SP_KEY_FDS_UPLOAD_URL and FDS_SPLICE_UPLOAD_RESPONSE all hold the string data,
     * so any of them addresses the same entry.
     */
    public static final String SP_KEY_URL = "url";
    public static final String SP_KEY_ERR = "err";
    public static final String SP_KEY_DATA = "data";
    public static final String SP_KEY_FDS_UPLOAD_URL = "data";
    public static final String SP_KEY_VERSION_INCREMENTAL = "version_incremental";

    /**
     * Pairs of a signed image file name and the shorter name it is renamed to, one pair for AP and
     * one for MSA.
     */
    public static final String SUBSYS_REPORT_AP_BIN_NAME = "dp_AP_signed.mbn";
    public static final String SUBSYS_REPORT_AP_BIN_RENAME = "AP.mbn";
    public static final String SUBSYS_REPORT_MSA_BIN_NAME = "dp_MSA_signed.mbn";
    public static final String SUBSYS_REPORT_MSA_BIN_RENAME = "MSA.mbn";
    public static final String FDS_SPLICE_UPLOAD_RESPONSE = "data";
    public static final String FDS_SPLICE_UPLOAD_BUCKET = "fds_bucket";
    public static final String FDS_SPLICE_UPLOAD_OBJECT_PATH = "fds_object_path";
    public static final String FDS_SPLICE_UPLOAD_MAIN_URL = "fds_main_url";
    public static final String FDS_SPLICE_UPLOAD_ETAG = "etag";
    public static final String FDS_SPLICE_UPLOAD_SIZE = "partSize";

    /**
     * The host is chosen once at class initialization from the international-build flag:
     * international builds get the international host, others the domestic one. The splice, count
     * and internal-user URLs below make the same choice.
     */
    public static final String CCC_URL_SYSTEM_UPDATE_REQUST = Build.IS_INTERNATIONAL_BUILD ?
            "https://ccc-intl.vendor.example/api/v1/base/upload/klobugreport/loganalysis/fdsUploadUrl" :
            "https://ccc.vendor.example/api/v1/base/upload/klobugreport/loganalysis/fdsUploadUrl";

    /**
     * Unlike its neighbours, this endpoint always uses the international host, whatever the build
     * flag says.
     */
    public static final String CCC_URL_BUGREPORT_UPDATE_REQUST_I18N =
            "https://ccc-intl.vendor.example/api/v1/base/upload/klobugreport/klobugreport/fdsUploadUrl";

    public static final String CCC_URL_FDS_SPLICE_UPLOAD_REQUST = Build.IS_INTERNATIONAL_BUILD ?
            "https://ccc-intl.vendor.example/api/v1/base/upload/klobugreport/loganalysis/fds" :
            "https://ccc.vendor.example/api/v1/base/upload/klobugreport/loganalysis/fds";

    /**
     * Debug variant over plain HTTP to a fixed private address. It is not switched by the build
     * flag.
     */
    public static final String CCC_URL_FDS_SPLICE_UPLOAD_REQUST_DEBUG = "http://10.237.90.21:9092/api/v1/base/upload/klobugreport/loganalysis/fds";

    public static final String CCC_KLOBUGREPORT_SID = "CCC_SID_PLACEHOLDER";
    public static final String CCC_KLOBUGREPORT_SID_DEBUG = "CCC_SID_DEBUG_PLACEHOLDER";

    public static final String CCC_URL_SUBSYS_UPLOAD_COUNT = Build.IS_INTERNATIONAL_BUILD ?
            "https://ccc-intl.vendor.example/api/v1/base/count/klobugreport/subsysupload/" :
            "https://ccc.vendor.example/api/v1/base/count/klobugreport/subsysupload/";

    /**
     * The prefix ends with a slash and the postfix has none, so whatever goes between them must
     * supply any further separator.
     */
    public static final String CCC_URL_INTERNAL_USER_REQUEST_PREFIX = Build.IS_INTERNATIONAL_BUILD ?
            "https://ccc-intl.vendor.example/api/v1/base/profile/klobugreport/internaluser/" :
            "https://ccc.vendor.example/api/v1/base/profile/klobugreport/internaluser/";
    public static final String CCC_URL_INTERNAL_USER_REQUEST_POSTFIX = "internal_user_config";

    /**
     * Bugreport level codes, where -1 means no bugreport is taken. No constant here takes the
     * value 4.
     */
    public static final int NO_BUGREPORT = -1;
    public static final int HOT_PROBLEM = 0;
    public static final int COMMON_PROBLEM = 1;
    public static final int SIMPLIFIED_BUGREPORT_1 = 2;
    public static final int SIMPLIFIED_BUGREPORT_2 = 3;
    public static final int SIMPLIFIED_BUGREPORT_5 = 5;
    public static final int FULL_BUGREPORT = 1;


    /**
     * Same shape as the internal-user URL pair: the prefix ends in a slash and the postfix has no
     * leading one.
     */
    public static final String IMAGE_URL_SUBSYS_DOWNLOAD_REQUEST_PREFIX = "https://image.vendor.example/api/v1/secureboots/debugpolicy/";
    public static final String IMAGE_URL_SUBSYS_DOWNLOAD_REQUEST_POSTFIX = "fileurl";

    public static final String FDS_MAIN_ADDRESS = "https://cloud-platform.vendor.example/#/services/file-store/bucket/loganalysis";

    /**
     * Bit flags: 0x0001 | 0x0002 = 0x0003. Test a value with & against each single flag; BOTH, at
     * 3, passes both tests.
     */
    public static final int BUGREPORT_ONLY_NIGHT_POWER_ABNORMAL = 0x0001;
    public static final int BUGREPORT_ONLY_NETWORK_TRAFFIC_ABNORMAL = 0x0002;
    public static final int BUGREPORT_BOTH_NPA_AND_NTA = BUGREPORT_ONLY_NIGHT_POWER_ABNORMAL | BUGREPORT_ONLY_NETWORK_TRAFFIC_ABNORMAL;

    public static final String UPLOAD_FILE_KEY_LABEL = "upload_file_label";
    public static final String UPLOAD_FILE_KEY_PATH = "upload_file_path";
    public static final String UPLOAD_FILE_KEY_DELETE_AFTER_UPLOAD = "delete_after_upload";

    /**
     * 512 * 1024 = 524,288 bytes.
     */
    public static final int BUFF_SIZE = 512 * 1024;

    /**
     * MAX_REPORT_SIZE is a count. The three values after it are service state codes 1 to 3.
     */
    public static final int MAX_REPORT_SIZE = 5;
    public static final int FEEDBACK_SERVICE_INIT = 1;
    public static final int FEEDBACK_SERVICE_IN_SUBMIT = 2;
    public static final int FEEDBACK_SERVICE_STOP_SELF = 3;

    /**
     * prob type
     */
    public static final int TYPE_REBOOT = 0;
    /**
     * Codes 0 to 15 are contiguous, and TYPE_MAX = 16 is one past the last, so an array or loop
     * sized by TYPE_MAX covers exactly TYPE_REBOOT through TYPE_APP. Codes from 99 up fall outside
     * that range and cannot index it.
     */
    public static final int TYPE_POWER_CONSUMING = 1;
    public static final int TYPE_SIGNAL = 2;
    public static final int TYPE_WIFI = 3;
    public static final int TYPE_BLUETOOTH = 4;
    public static final int TYPE_CAMERA = 5;
    public static final int TYPE_SUGGESTION = 6;
    public static final int TYPE_NONSYSTEMAPP = 7;
    public static final int TYPE_SYSTEMAPP = 8;
    public static final int TYPE_INDEPENDENT_APP = 9;
    public static final int TYPE_MORE = 10;
    public static final int TYPE_HARDWARE = 11;
    public static final int TYPE_SYSTEM = 12;
    public static final int TYPE_XIAOMI_SERVICE = 13;
    public static final int TYPE_XIAOMI_FAMILY = 14;
    public static final int TYPE_APP = 15;
    public static final int TYPE_MAX = 16;
    /**
     * The codes from 99 upward run to 108, then jump to TYPE_SYSTEM_DOCTOR_BUGREPORT at 117.
     */
    public static final int TYPE_KLO_ROBOT = 99;
    public static final int TYPE_ABF_ISSUE = 100;
    public static final int TYPE_CC_ISSUE = 101;
    public static final int TYPE_SPEC_ISSUE = 102;
    public static final int TYPE_NIGHT_POWER_ABNORMAL = 103;
    public static final int TYPE_ON_TIME_COLLECT_BUGREPORT = 104;
    public static final int TYPE_MISC_BUGREPORT = 105;
    public static final int TYPE_TOP_ISSUES_BUGREPORT = 106;
    public static final int TYPE_MIPUSH_ALIAS_BUGREPORT = 107;
    public static final int TYPE_NIGHT_SUBSYS_AWAKE_BUGREPORT = 108;
    public static final int TYPE_SYSTEM_DOCTOR_BUGREPORT = 117;

    /**
     * A missing property counts as 1, so the result is true unless the property holds some other
     * value; for example, 0 gives false. The ternary only returns the comparison result unchanged.
     */
    public static final boolean isSecureBoot() {
        return SystemProperties.get("ro.boot.secureboot", "1")
                .equalsIgnoreCase("1") ? true : false;
        // true : SecureBoot is enabled
    }

    /**
     * Pairs relative API paths (the URI fields, with no host) with absolute URLs built on DOMAIN.
     * The absolute query URLs end in ? so callers can append parameters directly.
     */
    public static class FeedbackUrl {
        public static final String API_URI = "/feedback/api";
        public static final String API_URI_V2 = "/feedback/api/v2";

        public static final String SYSTEM_APP_URI = "/feedback/api/getsystemapp";
        public static final String GET_SYSTEM_APP_URI = "/feedback/api/getsystemappv2";
        public static final String PROBLEM_TYPE_MAPPING_URI =
                "/feedback/api/problemtypemapping";
        public static final String SUGGESTION_TYPE_MAPPING_URI =
                "/feedback/api/suggestiontypemapping";

        private static final String DOMAIN_ONLINE = "https://feedback.vendor.example";
        private static final String DOMAIN_TEST = "http://feedback.vendor.example";
        private static final String DOMAIN_STAGING = "http://feedback-staging.vendor.example";
        /**
         * For example, a userdebug build with the marker file present selects DOMAIN_TEST over
         * plain HTTP, while a user build always selects DOMAIN_ONLINE. DOMAIN_STAGING is never
         * chosen by this expression.
         */
        private static final String DOMAIN = IS_TEST_FEEDBACK ? DOMAIN_TEST : DOMAIN_ONLINE;
        public static final String API_V2 = DOMAIN + "/feedback/api/v2";
        public static final String API_V1 = DOMAIN + "/feedback/api";
        public static final String SYSTEM_APP = API_V1 + "/getsystemapp" + "?";
        public static final String GET_SYSTEM_APP = API_V1 + "/getsystemappv2" + "?";
        public static final String PROBLEM_TYPE_MAPPING = API_V1 + "/problemtypemapping" + "?";
        public static final String SUGGESTION_TYPE_MAPPING = API_V1 + "/suggestiontypemapping" + "?";
        /**
         * Built on API_V2, so it follows the same domain choice as the other absolute URLs here.
         */
        public static final String JIRA_COMMENT = API_V2 + "/jiracomment/add";
    }

    /**
     * Reached only from the IS_TEST_FEEDBACK initializer, and only on non-user builds. It returns
     * whether the marker file exists on shared storage and does not look at the file's contents.
     */
    private static boolean isTestFeedback() {
        String debugPath = "/sdcard/MIUI/debug_log/com.miui.bugreport/test_feedback";
        return new File(debugPath).exists() ? true : false;
    }
}
