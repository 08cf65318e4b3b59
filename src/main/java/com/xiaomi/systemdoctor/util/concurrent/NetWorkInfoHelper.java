/*
 * Collects the raw text of the network policy, management and statistics services through dumpsys,
 * or reads an iptables dump from a file. It then extracts app uids with a regex that differs per
 * format. A caller passes the text from a getter to the matching name method. That method gathers
 * the uids into an insertion-ordered set and turns each into a label through PkgInfoHelper. A null
 * text, from a failed read, flows through as an empty list.
 */
package com.xiaomi.systemdoctor.util.concurrent;

import android.content.Context;
import android.util.Log;

import com.xiaomi.systemdoctor.util.PkgInfoHelper;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the state of the device's network services (dumpsys netpolicy, network_management,
 * netstats, and the iptables dump that mcd_init writes) and turns the uids named in it into app
 * labels. The getters return the raw text, or null when it cannot be read; every name list is empty,
 * never null, when nothing is found.
 */
public class NetWorkInfoHelper {
    private static final String TAG = NetWorkInfoHelper.class.getSimpleName();

    // netpolicy: "UID=10061 policy=1 (REJECT_METERED_BACKGROUND)", "UID=10023 state=2 ..."
    private static final Pattern NETPOLICY_UID = Pattern.compile("\\bUID=(\\d+)");
    // network_management: "UID bandwith control blacklist rule: [10061,10074]",
    // "UID firewall standby rule: [10061:2,10074:1]"
    private static final Pattern MANAGEMENT_RULE = Pattern.compile("(?m)^\\s*UID .* rule: \\[([^\\]]*)\\]");
    // netstats: "ident=[...] uid=10061 set=DEFAULT tag=0x0"; uid=-1 (all uids) is left out
    private static final Pattern NETSTATS_UID = Pattern.compile("\\buid=(\\d+)");
    // iptables -L -n -v: "... owner UID match 10061"
    private static final Pattern IPTABLES_UID = Pattern.compile("owner UID match (\\d+)");

    private Context mContext;

    public NetWorkInfoHelper(Context context) {
        mContext = context;
    }

    public String getNetPolicyInfo() {
        return dumpsys("netpolicy");
    }

    public String getNetManagementInfo() {
        return dumpsys("network_management");
    }

    public String getUsageStatsInfo() {
        return dumpsys("netstats");
    }

    public String getIpTableInfo(String filePath) {
        InputStream in = null;
        try {
            in = new FileInputStream(filePath);
            // The whole file is read into memory before it is decoded.
            return readAll(in);
        } catch (IOException e) {
            Log.d(TAG, "no iptables dump at " + filePath + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public ArrayList<String> getAppNames(Context context, String info) {
        return getLabels(context, findUids(NETPOLICY_UID, info));
    }

    public ArrayList<String> getNetManagementAppNames(Context context, String info) {
        Set<Integer> uids = new LinkedHashSet<>();
        if (info != null) {
            Matcher m = MANAGEMENT_RULE.matcher(info);
            while (m.find()) {
                // Each entry is "uid" or "uid:rule".
                for (String entry : m.group(1).split(",")) {
                    String uid = entry.split(":")[0].trim();
                    if (uid.matches("\\d+")) {
                        uids.add(Integer.parseInt(uid));
                    }
                }
            }
        }
        return getLabels(context, uids);
    }

    public ArrayList<String> getUsageStatsAppNames(Context context, String info) {
        return getLabels(context, findUids(NETSTATS_UID, info));
    }

    public ArrayList<String> getIptablesAppNames(Context context, String info) {
        return getLabels(context, findUids(IPTABLES_UID, info));
    }

    private static Set<Integer> findUids(Pattern pattern, String info) {
        Set<Integer> uids = new LinkedHashSet<>();
        if (info != null) {
            Matcher m = pattern.matcher(info);
            while (m.find()) {
                try {
                    // The pattern guarantees digits, but a value beyond Integer.MAX_VALUE still
                    // throws, and it is logged and skipped.
                    uids.add(Integer.parseInt(m.group(1)));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "uid out of range: " + m.group(1));
                }
            }
        }
        return uids;
    }

    /**
     * Keeps the order the uids first appear in. A uid no package owns has no label and is left
     * out; uids sharing one label give one entry.
     */
    private static ArrayList<String> getLabels(Context context, Set<Integer> uids) {
        ArrayList<String> names = new ArrayList<>();
        for (int uid : uids) {
            String label = PkgInfoHelper.getLableFromUID(context, uid);
            // Two uids with the same label, such as apps sharing a uid label, yield a single
            // entry. The contains check is linear, so each lookup costs O(n).
            if (label != null && !names.contains(label)) {
                names.add(label);
            }
        }
        return names;
    }

    /**
     * Runs "dumpsys service" and returns its stdout, or null if the command cannot run.
     */
    private String dumpsys(String service) {
        Process p = null;
        try {
            // The array form runs dumpsys without a shell. Only stdout is read, and stderr is left
            // unread.
            p = Runtime.getRuntime().exec(new String[]{"dumpsys", service});
            return readAll(p.getInputStream());
        } catch (IOException e) {
            Log.d(TAG, "dumpsys " + service + " failed: " + e);
            return null;
        } finally {
            if (p != null) {
                // destroy runs after readAll has hit end of stream, or after a failure, so a
                // finished process is not cut short.
                p.destroy();
            }
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        // Decoding happens after all bytes are gathered, so a multibyte UTF-8 character split
        // across two reads still decodes intact.
        return out.toString("UTF-8");
    }
}
