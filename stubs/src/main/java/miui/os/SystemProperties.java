// Stand-in for the vendor OS framework class miui.os.SystemProperties: hands on to android.os.SystemProperties.
package miui.os;

public class SystemProperties {
    public static String get(String key) {
        return android.os.SystemProperties.get(key);
    }

    public static void set(String key, String value) {
        android.os.SystemProperties.set(key, value);
    }
}
