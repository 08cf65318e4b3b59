package com.xiaomi.systemdoctor.bean.base;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class GlobalFeatureConfigureHelper {
    public static final String AUTHORITY = "com.miui.powerkeeper.configure";
    public static final String TABLE = "GlobalFeatureTable";
    public static final Uri CONTENT_URI = Uri.parse("content://"
            + AUTHORITY);
    public static final Uri CONTENT_URI_1 = Uri.withAppendedPath(
            CONTENT_URI, TABLE);

    public interface Columns {
        public static final String ID = "_id";
        public static final String USER_ID = "userId";
        public static final String CONFIGURE_NAME = "configureName";
        public static final String CONFIGURE_PARAM = "configureParam";
    }

    /**
     * Method names passed to ContentResolver.call; they must match the provider's names.
     */
    public interface Method {
        public static final String METHOD_QUERY = "GlobalFeatureTablequery";
        public static final String METHOD_UPDATE = "GlobalFeatureTableupdate";
        public static final String METHOD_INSERT = "GlobalFeatureTableinsert";
        public static final String METHOD_DELETE = "GlobalFeatureTabledelete";
    }

    /**
     * @param context
     * @return true if the feature status, the broadcast alarm control status or the frozen control status is "true"
     */
    public static boolean getConfigureStatusBoolean(Context context) {
        // True if any of the three keys holds exactly "true"; the comparison is case-sensitive. An
        // absent key counts as not enabled.
        Bundle data = queryGlobalConfigure(context);
        if ( (data.containsKey("featureStatus")
                && data.getString("featureStatus").equals("true"))
            || (data.containsKey("broadcastAlarmControlStatus")
                && data.getString("broadcastAlarmControlStatus").equals("true"))
            || (data.containsKey("FrozenControlStatus")
                && data.getString("FrozenControlStatus").equals("true"))) {

            return true;
        }
        return false;
    }

    /**
     * @param context
     * @return key "featureStatus": GFC config status in string
     */
    public static Bundle queryGlobalConfigure(Context context) {
        // Queries user 0.
        return queryGlobalConfigure(context,0);
    }

    /**
     * @param context
     * @param userId
     * @return key "featureStatus": GFC config status in string
     */
    public static Bundle queryGlobalConfigure(Context context, int userId) {
        // The user id travels in the extras bundle under "userId"; the string argument of call is
        // null.
        Bundle data = new Bundle();
        data.putInt("userId",userId);
        ContentResolver resolver = context.getContentResolver();
        return resolver.call(CONTENT_URI_1,
                Method.METHOD_QUERY, null, data);
    }

    /**
     * @param context
     * @param userId
     * @return value of key "userConfigureStatus", "disable" if absent
     */
    public static String getUserConfigure(Context context, int userId) {
        Bundle data = queryGlobalConfigure(context, userId);
        return getUserConfigure(data);
    }
    /**
     * @param data GFC config data
     * @return value of key "userConfigureStatus", "disable" if absent
     */
    public static String getUserConfigure(Bundle data) {
        // Falls back to "disable" only when the key is absent; a present key's value is returned
        // unchanged.
        String userConfigureStatus = "disable";
        if (data.containsKey("userConfigureStatus")) {
            userConfigureStatus = data.getString("userConfigureStatus");
        }
        return userConfigureStatus;
    }
}
