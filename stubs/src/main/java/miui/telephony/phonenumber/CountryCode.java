// Stand-in for the vendor OS framework class miui.telephony.phonenumber.CountryCode: the network's
// mobile country code and the international dialling prefix of the network's country.
package miui.telephony.phonenumber;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

public class CountryCode {

    /** First three digits of the registered network's operator code, or "" when there is none. */
    public static String getNetworkCountryCode() {
        TelephonyManager tm = tm();
        String op = tm == null ? null : tm.getNetworkOperator();
        return op != null && op.length() >= 3 ? op.substring(0, 3) : "";
    }

    /** International prefix dialled from the network's country, or "" when the country is unknown. */
    public static String getIddCode() {
        TelephonyManager tm = tm();
        String iso = tm == null ? null : tm.getNetworkCountryIso();
        if (iso == null || iso.isEmpty()) {
            return "";
        }
        switch (iso.toLowerCase(java.util.Locale.ROOT)) {
            case "us": case "ca": return "011";
            case "jp": return "010";
            case "au": return "0011";
            case "kr": return "001";
            default: return "00";
        }
    }

    private static TelephonyManager tm() {
        Application app = ActivityThread.currentApplication();
        return app == null ? null : (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }
}
