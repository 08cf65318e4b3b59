// Stand-in for the vendor OS framework class android.miui.Shell: runs a command line with `sh -c` and
// waits for it (with the app's own rights, not the vendor's privileged shell).
package android.miui;

import java.io.IOException;
import java.io.InputStream;

public class Shell {
    /** True when the command exits with 0. */
    public static boolean runShell(String command) {
        try {
            Process p = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[4096];
                while (in.read(buf) != -1) {
                    // drain so the command never blocks on a full pipe
                }
            }
            return p.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
