// Stand-in for the vendor OS framework class miui.telephony.TelephonyHelper: device id through the
// platform TelephonyManager of the running application; null when there is none or it is not allowed.
package miui.telephony;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;

public class TelephonyHelper {
    private static final TelephonyHelper INSTANCE = new TelephonyHelper();

    public static TelephonyHelper getInstance() {
        return INSTANCE;
    }

    public String getDeviceId() {
        android.telephony.TelephonyManager tm = platform();
        try {
            return tm == null ? null : tm.getDeviceId();
        } catch (SecurityException e) {
            return null;
        }
    }

    static android.telephony.TelephonyManager platform() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null
                : (android.telephony.TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
