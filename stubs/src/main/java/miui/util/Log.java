// Stand-in for the vendor OS framework logger miui.util.Log (android.util.Log).
package miui.util;

public class Log {
    public static int i(String tag, String msg) {
        return android.util.Log.i(tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
