// Stand-in for the vendor OS framework class miui.telephony.TelephonyManager (the app reaches it by
// reflection): IMEI and multi-SIM state through the platform TelephonyManager; null/false when not allowed.
package miui.telephony;

public class TelephonyManager {
    private static final TelephonyManager INSTANCE = new TelephonyManager();

    public static TelephonyManager getDefault() {
        return INSTANCE;
    }

    public String getImei() {
        android.telephony.TelephonyManager tm = TelephonyHelper.platform();
        try {
            return tm == null ? null : tm.getImei();
        } catch (SecurityException e) {
            return null;
        }
    }

    public String getImeiForSlot(int slot) {
        android.telephony.TelephonyManager tm = TelephonyHelper.platform();
        try {
            return tm == null ? null : tm.getImei(slot);
        } catch (SecurityException e) {
            return null;
        }
    }

    public boolean isMultiSimEnabled() {
        android.telephony.TelephonyManager tm = TelephonyHelper.platform();
        return tm != null && tm.getActiveModemCount() > 1;
    }
}
