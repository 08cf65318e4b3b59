package com.xiaomi.systemdoctor.stubs;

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
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the device's native binder service "miui.whetstone.mcd", its debug_policy commands only
 * (code 8: interface token, count, strings; reply: no exception, int 0 or -1). It records each command and
 * does it on the device state: "flash image partition" writes the image to the partition, "clean partition"
 * zeroes it, "wsysfs value path" writes the value to an existing sysfs file. Block partitions
 * (/dev/block/...) live under the device tmpfs, at {@link #partition}. A run installs it and registers
 * {@link Registry} as the ServiceManager shadow.
 */
public class McdService extends Binder {
    public static final String NAME = "miui.whetstone.mcd";
    private static final int SUDEBUG_COMMAND_EXECUTE = 8;
    private static volatile McdService sInstance;

    public final List<List<String>> commands = new CopyOnWriteArrayList<>();

    public static McdService install() {
        return sInstance = new McdService();
    }

    public static File partition(String path) {
        return new File("/data/device", path);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != SUDEBUG_COMMAND_EXECUTE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(NAME);
        String[] cmd = new String[data.readInt()];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = data.readString();
        }
        commands.add(Arrays.asList(cmd));
        reply.writeNoException();
        reply.writeInt(debugPolicy(cmd));
        return true;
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

    /** ServiceManager of the device: the installed service under its name, the host's services otherwise. */
    @Implements(value = ServiceManager.class, isInAndroidSdk = false)
    public static class Registry extends ShadowServiceManager {
        @Implementation
        protected static IBinder checkService(String name) {
            McdService service = sInstance;
            return NAME.equals(name) && service != null ? service : ShadowServiceManager.checkService(name);
        }
    }
}
