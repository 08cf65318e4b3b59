// Stand-in for the vendor OS framework class miui.os.Build: android.os.Build plus the vendor build flags.
// The flags are plain switches (false on a stock device) that a run may set.
package miui.os;

public class Build extends android.os.Build {
    public static boolean IS_ALPHA_BUILD = false;
    public static boolean IS_INTERNATIONAL_BUILD = false;
    public static boolean IS_DEVELOPMENT_VERSION = false;
    public static boolean IS_STABLE_VERSION = false;
}
