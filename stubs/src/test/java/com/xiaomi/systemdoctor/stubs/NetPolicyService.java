package com.xiaomi.systemdoctor.stubs;

import android.os.Binder;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the device's "netpolicy" system service, its dump only: it prints the policy state a run
 * sets (background restriction and the policy of each uid) the way the device's dump lists it. A run
 * installs it with {@link McdService#install(String, android.os.IBinder)}.
 */
public class NetPolicyService extends Binder {
    public static final String NAME = "netpolicy";

    public volatile boolean restrictBackground;
    public final Map<Integer, Integer> uidPolicies = new TreeMap<>();

    @Override
    protected void dump(FileDescriptor fd, PrintWriter fout, String[] args) {
        // Readiness always prints true here, whereas the real service prints its actual state.
        fout.println("System ready: true");
        fout.println("Restrict background: " + restrictBackground);
        fout.println("Policy for UIDs:");
        for (Map.Entry<Integer, Integer> e : uidPolicies.entrySet()) {
            fout.println("  UID=" + e.getKey() + " policy=" + e.getValue());
        }
    }
}
