package com.xiaomi.systemdoctor.stubs;

import android.net.InetAddresses;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.ServiceManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device's native binder service "miui.whetstone.mcd" (every call: interface token, its
 * arguments; reply: no exception, an int).
 * - Local DNS (codes 1-3): enable with an upstream numeric address (1 when it runs, 0 for a bad address),
 *   disable and reload (1 when it was running, else 0); {@link #dnsServer}, {@link #dnsReloads}.
 * - Memory mode (4) and application states (5 focused, 6 inactive, 7 started in background; name, pid,
 *   uid): kept in {@link #memoryMode} and {@link #appStates} by uid, reply 0.
 * - debug_policy commands (8: count, strings; reply 0 or -1), recorded and done on the device state:
 *   "flash image partition" writes the image to the partition, "clean partition" zeroes it, "wsysfs value
 *   path" writes the value to an existing sysfs file. Block partitions (/dev/block/...) live under the
 *   device tmpfs, at {@link #partition}.
 * A run installs it and registers {@link Registry} as the ServiceManager shadow.
 */
public class McdService extends Binder {
    public static final String NAME = "miui.whetstone.mcd";
    private static final int NET_DNS_ENABLE = 1;
    private static final int NET_DNS_DISABLE = 2;
    private static final int NET_DNS_RELOAD = 3;
    private static final int SET_MEMORY_MODE = 4;
    private static final int APPLICATION_FOCUSED = 5;
    private static final int SUDEBUG_COMMAND_EXECUTE = 8;
    private static final String[] APP_STATES = {"focused", "inactive", "started_bg"};
    private static final Map<String, IBinder> sServices = new ConcurrentHashMap<>();

    public final List<List<String>> commands = new CopyOnWriteArrayList<>();
    public volatile String dnsServer;
    public volatile int dnsReloads;
    public volatile int memoryMode;
    /** uid → "state name pid", e.g. "focused com.example.app 1234". */
    public final Map<Integer, String> appStates = new ConcurrentHashMap<>();

    public static McdService install() {
        McdService service = new McdService();
        sServices.put(NAME, service);
        return service;
    }

    /** Puts another device service under its name in the ServiceManager that {@link Registry} serves. */
    public static void install(String name, IBinder service) {
        sServices.put(name, service);
    }

    public static File partition(String path) {
        return new File("/data/device", path);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code < NET_DNS_ENABLE || code > SUDEBUG_COMMAND_EXECUTE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(NAME);
        if (code != SUDEBUG_COMMAND_EXECUTE) {
            reply.writeNoException();
            reply.writeInt(call(code, data));
            return true;
        }
        String[] cmd = new String[data.readInt()];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = data.readString();
        }
        commands.add(Arrays.asList(cmd));
        reply.writeNoException();
        reply.writeInt(debugPolicy(cmd));
        return true;
    }

    private int call(int code, Parcel data) {
        boolean running = dnsServer != null;
        switch (code) {
            case NET_DNS_ENABLE:
                String addr = data.readString();
                if (addr == null || !InetAddresses.isNumericAddress(addr)) {
                    return 0;
                }
                dnsServer = addr;
                return 1;
            case NET_DNS_DISABLE:
                dnsServer = null;
                return running ? 1 : 0;
            case NET_DNS_RELOAD:
                if (running) {
                    dnsReloads++;
                }
                return running ? 1 : 0;
            case SET_MEMORY_MODE:
                memoryMode = data.readInt();
                return 0;
            default:
                String name = data.readString();
                int pid = data.readInt();
                appStates.put(data.readInt(), APP_STATES[code - APPLICATION_FOCUSED] + " " + name + " " + pid);
                return 0;
        }
    }

    private static int debugPolicy(String[] cmd) {
        try {
            if (cmd.length == 4 && cmd[0].equals("debug_policy") && cmd[1].equals("flash")) {
                File target = partition(cmd[3]);
                target.getParentFile().mkdirs();
                Files.copy(new File(cmd[2]).toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else if (cmd.length == 3 && cmd[0].equals("debug_policy") && cmd[1].equals("clean")) {
                File target = partition(cmd[2]);
                if (target.exists()) {
                    Files.write(target.toPath(), new byte[(int) target.length()]);
                }
            } else if (cmd.length == 4 && cmd[0].equals("debug_policy") && cmd[1].equals("wsysfs")) {
                Files.write(new File(cmd[3]).toPath(), cmd[2].getBytes(),
                        StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            } else {
                return -1;
            }
            return 0;
        } catch (IOException e) {
            return -1;
        }
    }

    /** ServiceManager of the device: the installed services under their names, the host's services otherwise. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Registry extends ShadowServiceManager {
        @Implementation
        protected static IBinder checkService(String name) {
            IBinder service = sServices.get(name);
            return service != null ? service : ShadowServiceManager.checkService(name);
        }

        @Implementation
        protected static IBinder getService(String name) {
            IBinder service = sServices.get(name);
            return service != null ? service : ShadowServiceManager.getService(name);
        }
    }
}
