// Stand-in for the vendor OS framework class miui.os.Environment, which extends android.os.Environment;
// the callers use only the inherited storage methods.
package miui.os;

public class Environment extends android.os.Environment {
}
