// Stands in for the device's init behind android.os.SystemProperties: a property set is kept (Robolectric's
// own shadow), and "ctl.start" = NAME starts init's service NAME: its command line from the service
// definitions below, properties expanded, run as the device command of that name (stubs/bin, first on PATH in
// the device stand-in). The stand-in waits for the service to end, so what it writes is there afterwards.
package host;

import android.os.SystemProperties;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(value = SystemProperties.class, isInAndroidSdk = false)
public class ShadowInit extends ShadowSystemProperties {
    /** The device's init services: name and command line. */
    private static final Map<String, String> SERVICES = Map.of("mcd_init", "mcd_init ${mcd.extra.params}");
    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

    @Implementation
    protected static void native_set(String key, String val) {
        ShadowSystemProperties.native_set(key, val);
        String command = "ctl.start".equals(key) ? SERVICES.get(val) : null;
        if (command == null) {
            return;
        }
        Matcher m = PROPERTY.matcher(command);
        StringBuilder line = new StringBuilder();
        while (m.find()) {
            m.appendReplacement(line, Matcher.quoteReplacement(native_get(m.group(1), "")));
        }
        m.appendTail(line);
        try {
            new ProcessBuilder(line.toString().trim().split("\\s+")).inheritIO().start().waitFor();
        } catch (IOException e) {
            // the device has no such command
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Resetter
    public static void reset() {
        ShadowSystemProperties.reset();
    }
}
