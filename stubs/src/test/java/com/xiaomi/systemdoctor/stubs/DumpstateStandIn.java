// Stand-in for the device's dumpstate service, which init starts on "ctl.start dumpstate": it serves a bug
// report on the reserved local socket "dumpstate" (/dev/socket/dumpstate) to each client that connects and
// closes the stream at the report's end. The report is made from the run's device state: a header with the
// time and build, then one section per device file it reads (kernel, memory, load, thermal zones).
package com.xiaomi.systemdoctor.stubs;

import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DumpstateStandIn implements Closeable {
    private final ServerSocketChannel mServer;

    public DumpstateStandIn() throws IOException {
        Path path = Path.of(ShadowLocalSocket.RESERVED_DIR, "dumpstate");
        Files.createDirectories(path.getParent());
        Files.deleteIfExists(path);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(path));
        Thread thread = new Thread(this::serve, "dumpstate");
        thread.setDaemon(true);
        thread.start();
    }

    private void serve() {
        while (mServer.isOpen()) {
            try (SocketChannel client = mServer.accept(); OutputStream out = Channels.newOutputStream(client)) {
                out.write(report().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // a client that went away, or the socket closed
            }
        }
    }

    /**
     * The report holds only a header and a few /proc and thermal files, whereas Android's
     * dumpstate writes a full bug report with many more sections.
     */
    static String report() {
        StringBuilder sb = new StringBuilder("== dumpstate: ")
                .append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .append("\nBuild: ").append(Build.FINGERPRINT).append('\n');
        List<String> files = new ArrayList<>(Arrays.asList("/proc/version", "/proc/meminfo", "/proc/loadavg"));
        File[] zones = new File("/sys/class/thermal").listFiles((dir, name) -> name.startsWith("thermal_zone"));
        for (File zone : zones == null ? new File[0] : zones) {
            files.add(zone + "/type");
            files.add(zone + "/temp");
        }
        for (String file : files) {
            sb.append("------ ").append(file).append(" ------\n");
            try {
                sb.append(Files.readString(Path.of(file))).append('\n');
            } catch (IOException e) {
                sb.append("*** ").append(file).append(": ").append(e).append('\n');
            }
        }
        return sb.toString();
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }
}
