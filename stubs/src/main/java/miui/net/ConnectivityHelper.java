// Stand-in for the vendor OS framework class miui.net.ConnectivityHelper: a device is Wi-Fi-only when it
// lacks the telephony feature.
package miui.net;

import android.app.ActivityThread;
import android.app.Application;
import android.content.pm.PackageManager;

public class ConnectivityHelper {
    private static final ConnectivityHelper INSTANCE = new ConnectivityHelper();

    public static ConnectivityHelper getInstance() {
        return INSTANCE;
    }

    public boolean isWifiOnly() {
        Application app = ActivityThread.currentApplication();
        return app != null && !app.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }
}
