/*
 * Captures a bugreport into a file by starting a dump service through init system properties and
 * copying that service's local socket stream into the target file. dumpLog is the entry point.
 * dumpLogE opens the target, and readAndWriteFromSocket makes up to three start, connect and read
 * attempts, each connecting through genConnectedSocket. Where isUsingNewProtocolDevice holds, the
 * text written to the target is searched for a zip name; another init service copies that zip into
 * the draft box, and the copy's path is returned. If every socket attempt fails below Android N,
 * the bugreport shell command runs instead.
 */
package com.xiaomi.systemdoctor.util;

import android.miui.Shell;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import miui.os.Build;
import miui.os.Environment;
import miui.os.SystemProperties;
import miui.util.Log;

public class KLODumpLogUtil {

    private static final String TAG = "SystemDoctor_" + KLODumpLogUtil.class.getSimpleName();

    /**
     * 180000 ms is three minutes. genConnectedSocket applies it with setSoTimeout, so a socket
     * read that blocks this long throws and counts as a failed attempt.
     */
    private static final int TIMEOUT = 180000; // unit milliseconds

    private static final String DUMPSTATE = "dumpstate";

    /**
     * Evaluates to "dumpstatez". It is the service started on new-protocol devices, while the
     * socket connected to is still named DUMPSTATE.
     */
    private static final String DUMPSTATEZ = DUMPSTATE + "z";

    /**
     * Unanchored and greedy, and searched with find(), so a name can be picked out of surrounding
     * status text (see getFileNameFromOutput).
     */
    private static final String DUMPSTATEZ_FILE_PATTERN = "bugreport-.*\\.zip";

    private static final String SELF_PACKAGE_NAME = "com.xiaomi.systemdoctor";

    private static final String MIUI_EXTERNAL_LOG_PATH = "/MIUI/debug_log/";

    private static final boolean IS_DEBUG;
    private static final String DEBUG_LOG_FULL_PATH;
    private static final String DEBUG_CONFIG_PATH;
    private static final String DEVICE;

    static {

        // The order matters: getConfig reads IS_DEBUG and getDebugConfig reads DEBUG_CONFIG_PATH,
        // so both must be set before DEVICE.
        IS_DEBUG = isDebug();
        // External storage root plus the debug log folder; DEBUG_CONFIG_PATH nests the package
        // name and a debug_config file under it.
        DEBUG_LOG_FULL_PATH = Environment.getExternalStorageDirectory() + MIUI_EXTERNAL_LOG_PATH;
        DEBUG_CONFIG_PATH = DEBUG_LOG_FULL_PATH + SELF_PACKAGE_NAME + "/debug_config";
        // DEVICE is Build.DEVICE unless debug mode finds a "device" entry in the debug config
        // file.
        DEVICE = getConfig("device", Build.DEVICE);
    }

    /**
     * Dumps bugreport log to target file by reading bugreport socket.
     * 
     * @param targetFilePath target log file path.
     * @param fileName log file name
     */
    public static String dumpLog(String targetFilePath, String fileName) {

        Log.i(TAG, "Starts to dump bugreport log to path=" + targetFilePath);

        // Any IOException escaping dumpLogE is logged and swallowed, so the caller gets the
        // original target path back instead of an exception.
        try {

            return dumpLogE(targetFilePath, fileName);

        } catch (IOException e) {
            Log.e(TAG, "Error occurs when dump log.", e);
        }

        return targetFilePath;
    }

    /**
     * Returns targetFilePath unless the shell fallback ran, in which case it returns the
     * /data/local/tmp path, or the new protocol's zip was copied into the draft box, in which case
     * it returns the copy. Socket errors are written as text into the target file itself.
     */
    private static String dumpLogE(String targetFilePath, String fileName) throws IOException {

        // finalPath starts as the target and is replaced only by the new-protocol copy path or by
        // the shell fallback path.
        String finalPath = targetFilePath;
        Utils.mkfile(finalPath);
        OutputStream out = null;
        try {

            // The stream is opened inside the try. If opening fails, out stays null, no error text
            // is appended, and control goes straight to the shell fallback check.
            out = new FileOutputStream(targetFilePath);
            boolean usingNewProtocolDevice = isUsingNewProtocolDevice();
            readAndWriteFromSocket(out, finalPath, usingNewProtocolDevice);
            // The zip-based protocol writes only its status, which names the zip it made.
            if (usingNewProtocolDevice) {
                // The target is read back by path while out is still open; FileOutputStream does
                // no buffering, so the socket bytes written above are already in the file.
                finalPath = dumpLogUsingNewProtocol(out, targetFilePath, Utils.getFileContent(targetFilePath));
            }

        } catch (IOException e) {

            if (out != null) {
                // The error text is appended after whatever socket data the attempts already
                // wrote, so the target file also records the failure.
                out.write(("\nError occurs when connecting socket." + "error=\n" + e.toString()).getBytes());
            }

            try {
                // Shell fallback is only used below Android N
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.N) {
                    finalPath = dumpLogUsingShell(fileName);
                }
            } catch (Exception e2) {
                if (out != null) {
                    out.write("\nError occurs when using shell".getBytes());
                }
                Utils.logE(TAG, "Failed to dump log using shell." + e2);
            }
        } finally {
            // Closing in finally releases the file descriptor on every path, including after an
            // error text write.
            Utils.closeQuietley(out);
        }
        return finalPath;
    }

    /**
     * Copies one complete dump from the dump service socket into out, making up to three attempts.
     * Each attempt restarts the service, reconnects and reads until end of stream, and the first
     * attempt that reaches end of stream ends the loop. Bytes from a failed attempt stay in out,
     * followed by a marker line, and the next attempt appends after them. Only the third failure
     * becomes an IOException for dumpLogE.
     */
    private static void readAndWriteFromSocket(OutputStream out, String targetFilePath,
            boolean usingNewProtocolDevice) throws IOException {

        byte[] buf = new byte[16 * 1024];
        for (int i = 0, N = 3; i < N; i++) {
            LocalSocket s = null;
            InputStream is = null;
            try {
                final String serviceName = usingNewProtocolDevice ? DUMPSTATEZ : DUMPSTATE;
                // Starts the dump service through init before connecting to its socket.
                SystemProperties.set("ctl.start", serviceName);
                // The socket name is always DUMPSTATE; only the started service differs between
                // protocols. The returned socket already carries the TIMEOUT read timeout.
                s = genConnectedSocket(DUMPSTATE, serviceName);

                is = s.getInputStream();
                while (true) {
                    final int count = is.read(buf);
                    // A return of -1 means the service closed its end, and that is treated as a
                    // finished dump.
                    if (count == -1) {
                        Utils.logE(TAG, "Reads end of dumpstate" + targetFilePath);
                        break;
                    }
                    out.write(buf, 0, count);
                }
                // Reached only after end of stream, so a successful attempt skips the remaining
                // retries.
                break;

            } catch (IOException e) {

                // With N = 3, i is 2 on the last attempt. The new exception does not carry e, so
                // the cause shows only in earlier log lines and in the text written to out.
                if (i == N - 1) {
                    Utils.logE(TAG, "Error occurs when read from socket or write to file.");
                    throw new IOException("Bugreport read terminated abnormally.");
                }

                Utils.logE(TAG, "Error occurs when read from socket or write to file\uff0ci = " + i
                        + e);
                out.write(("\nBugreport read terminated abnormally i = " + i + "\n").getBytes());
                try {
                    // One-second pause before the next ctl.start. An interrupt only adds a note to
                    // the file, and the retry still proceeds.
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    out.write("\nInterruptedException when sleep.\n".getBytes());
                }

            } finally {
                // Both are closed after every attempt, whether it succeeded or not, before the
                // next attempt opens a new socket.
                Utils.closeQuietley(is);
                Utils.closeQuietley(s);
            }
        }
    }


    /**
     * Closes c, ignoring a null argument and any exception from close; this is what releases the
     * config reader.
     */
    private static void closeQuitely(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Returns the debug config value for key only when debug mode is on and the file has that key;
     * otherwise it returns defaultValue.
     */
    private static String getConfig(String key, String defaultValue) {
        if (IS_DEBUG) {
            String config = getDebugConfig(key);
            if (config != null) {
                defaultValue = config;
            }
        }
        return defaultValue;
    }

    private static boolean isDebug() {
       return false;
    }

    /**
     * Looks up key in the plain-text file at DEBUG_CONFIG_PATH, which holds one key=value per
     * line. Returns the trimmed value of the first matching line, or null if the file is missing,
     * the key is absent or reading fails.
     */
    private static String getDebugConfig(String key) {

        File config = new File(DEBUG_CONFIG_PATH);
        if (config.exists()) {
            BufferedReader reader = null;
            try {

                reader = new BufferedReader(new FileReader(config));
                // line starts as an empty string, so the first pass handles a blank line, which
                // matches nothing, before readLine is first called.
                for (String line = "";; line = reader.readLine()) {

                    if (line == null) {
                        Utils.logD(TAG, "Cannot found key=" + key);
                        break;
                    }

                    line = line.trim();
                    int index = line.indexOf('#');
                    // A line whose first character after trimming is '#' is skipped whole. A '#'
                    // further in cuts off a trailing comment, so "device = abc # note" yields key
                    // "device" and value "abc".
                    if (index != 0) {
                        if (index > 0)
                            line = line.substring(0, index);
                        // Limit 2 splits only at the first '=', so a value may itself contain '='.
                        // A line with no '=' gives one element and is ignored.
                        String[] data = line.split("=", 2);
                        if (data.length >= 2) {
                            if (TextUtils.equals(key, data[0].trim())) {
                                String value = data[1].trim();
                                Utils.logD(TAG, "Found key/value. key='" + key + "',value='"
                                        + value + "'");
                                return value;
                            }
                        }
                    }
                }

            } catch (Exception e) {

                Utils.logD(TAG, "Failed to read robot config file." + e);

            } finally {
                closeQuitely(reader);
            }
        }

        return null;
    }

    /**
     * Tries up to 20 times, 1 s apart (about 20 s), to connect to socketName in the reserved
     * namespace. Failures are logged only from the fifth attempt on (i > 3).
     */
    private static LocalSocket genConnectedSocket(String socketName, String serviceName)
            throws IOException {
        // The reserved namespace is where sockets created by init for services are found.
        final LocalSocketAddress sockAddr = new LocalSocketAddress(socketName,
                LocalSocketAddress.Namespace.RESERVED);

        LocalSocket s = new LocalSocket();
        for (int i = 0; i < 20; i++) {

            try {
                s.connect(sockAddr);
                // A successful connect breaks out before the sleep, so connecting on the first try
                // adds no delay.
                if (s.isConnected()) {
                    break;
                }

            } catch (IOException e) {
                if (i > 3) {
                    Utils.logI(TAG, "Failed to connect to dumpstate. iter=" + i);
                }
            }

            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // An interrupt abandons the wait: the socket is closed and the interrupt is
                // reported as an IOException, which the caller handles like any connect failure.
                Utils.closeQuietley(s);
                throw new IOException("InterruptedException when connect to dumpstate.");
            }
        }

        // This timeout applies to every later read on the returned socket, not to the connect loop
        // above.
        s.setSoTimeout(TIMEOUT);
        if (!s.isConnected()) {
            // A service that was started but never accepted a connection is stopped here when init
            // reports it running, so the next attempt's ctl.start begins from a stopped service.
            if ("running".equalsIgnoreCase(SystemProperties.get("init.svc." + serviceName))) {
                SystemProperties.set("ctl.stop", serviceName);
            }
            Utils.logW(TAG, "Local socket not connected.");
            Utils.closeQuietley(s);
            throw new IOException("Socket not connected.");
        }
        return s;
    }

    /**
     * Fallback that runs the bugreport command through Shell and redirects its output to
     * /data/local/tmp/<fileName>.tmp; for example, fileName "log1" gives /data/local/tmp/log1.tmp.
     * dmesg_restrict is set to 0 before the command so the kernel log can be read, and set to 1
     * afterwards regardless of its earlier value.
     */
    private static String dumpLogUsingShell(String fileName) {

        String target = "/data/local/tmp/" + fileName + ".tmp";
        Utils.logI(TAG, "Dumps log using bugreport shell. path=" + target);
        Shell.runShell("echo 0 > /proc/sys/kernel/dmesg_restrict");
        Utils.logD(TAG, "Starts bugreport.");
        Shell.runShell("bugreport > " + target);
        Utils.logD(TAG, "Ends bugreport.");
        Shell.runShell("echo 1 > /proc/sys/kernel/dmesg_restrict");

        return target;
    }

    /**
     * Returns the draft box path of the copied zip when output names a zip and the copy succeeds.
     * In every other case it returns targetFilePath, which then holds only the status text.
     */
    private static String dumpLogUsingNewProtocol(OutputStream out, String targetFilePath, String output)
            throws IOException {
        String ret = targetFilePath;
        String zipFileName = getFileNameFromOutput(output);
        Utils.logD(TAG, "Bugreport file name = " + zipFileName);
        if (TextUtils.isEmpty(zipFileName) || !copyFileToSdcard(zipFileName)) {
            Utils.logD(TAG, "Failed to dump log with new protocol.");
        } else {
            ret = Globals.DRAFT_BOX_PATH + File.separator + zipFileName;
        }
        return ret;
    }

    /**
     * Pulls the first zip name out of the status text, returning null for null or empty output or
     * for no match. For "OK:/data/bugreports/bugreport-x-2.zip" it returns "bugreport-x-2.zip":
     * the match starts at "bugreport-", and greedy .* runs to the last ".zip" on that line.
     */
    private static String getFileNameFromOutput(String output) {
        String result = null;

        if (!TextUtils.isEmpty(output)) {

            Pattern pattern = Pattern.compile(DUMPSTATEZ_FILE_PATTERN);
            Matcher matcher = pattern.matcher(output);
            if (matcher.find()) {
                result = matcher.group(0);
            }
        }

        return result;
    }

    /**
     * Has an init service copy fileName into the draft box. The file name and destination are set
     * as system properties before the service is started with ctl.start. The service state is
     * polled once a second for up to 60 tries, about a minute. Success needs both the state
     * "stopped" and the file present at the destination, and the method returns false if the state
     * never reaches "stopped".
     */
    private static boolean copyFileToSdcard(String fileName) {
        SystemProperties.set("sys.miui.bugreport_file", fileName);
        SystemProperties.set("sys.miui.dest_path", Globals.DRAFT_BOX_PATH);
        SystemProperties.set("ctl.start", "copy_bugreport_file");
        boolean copySuccessful = false;
        File file = null;
        for (int i = 0, N = 60; i < N; i++) {
            if ("stopped".equalsIgnoreCase(SystemProperties.get("init.svc.copy_bugreport_file"))) {
                file = new File(Globals.DRAFT_BOX_PATH + File.separator + fileName);
                copySuccessful = file.exists();
                break;
            }
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Utils.logD(TAG, "copyFileToSdcard" + e);
            }
        }

        return copySuccessful;
    }

    /**
     * Returns whether this device dumps bugreport with the dumpstatez protocol.
     * 
     * @return true if the device uses the new protocol.
     */
    public static boolean isUsingNewProtocolDevice() {
        // Compares DEVICE case-insensitively with one hard-coded device codename, so only that
        // device, or a debug config that overrides DEVICE, uses the zip protocol.
        return "perseus".equalsIgnoreCase(DEVICE);
    }

}
