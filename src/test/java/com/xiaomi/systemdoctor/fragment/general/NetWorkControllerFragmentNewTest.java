/*
 * Checks the network tab. Dumpsys text for netpolicy, network_management and netstats, plus an
 * iptables file, is written under the device directory. The tab is opened, and each of the four
 * entries in the lv_pop menu is tapped in turn while the lv_network app list is compared with the
 * expected names. The second test calls NetWorkInfoHelper's parsers directly with empty or missing
 * input.
 */
package com.xiaomi.systemdoctor.fragment.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.xiaomi.systemdoctor.MainActivity;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.Screens;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.util.concurrent.NetWorkInfoHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetWorkControllerFragmentNewTest {
    /**
     * Directory that takes one file per dumpsys service the tab reads.
     */
    private static final String DUMPS = "/data/stub-device/dumpsys/";

    @Before
    public void installApps() {
        // Uids 10061 and 10074 resolve to Alpha and Beta; 10999, which appears in every input
        // below, has no installed app.
        Screens.installApp("com.foo.alpha", "Alpha", 10061);
        Screens.installApp("com.foo.beta", "Beta", 10074);
    }

    @Test
    public void eachMenuEntryListsTheAppsItsStateNames() throws Exception {
        Screens.write(DUMPS + "netpolicy", "System ready: true\nPolicy for UIDs:\n"
                + "  UID=10061 policy=1 (REJECT_METERED_BACKGROUND)\n  UID=10999 policy=1 (REJECT_METERED_BACKGROUND)\n"
                + "Status for all known UIDs:\n  UID=10074 state=2 (fg svc) rules=0\n  UID=10061 state=2 (fg svc) rules=0\n");
        Screens.write(DUMPS + "network_management", "Bandwidth control enabled: true\n"
                + "UID bandwith control blacklist rule: [10074,10999]\nUID bandwith control whitelist rule: []\n"
                + "UID firewall standby rule: [10074:2]\n");
        // The uid=-1 line names no app, so it must never produce a list entry.
        Screens.write(DUMPS + "netstats", "UID stats:\n  Complete history:\n"
                + "  ident=[{type=WIFI, subType=COMBINED}] uid=-1 set=ALL tag=0x0\n"
                + "  ident=[{type=WIFI, subType=COMBINED}] uid=10061 set=DEFAULT tag=0x0\n"
                + "  ident=[{type=WIFI, subType=COMBINED}] uid=10999 set=DEFAULT tag=0x0\n");
        // The DROP lines list Beta before Alpha, the same order the fourth entry expects.
        Screens.write("/data/stub-device/iptables/fw_standby", "DROP 10074\nDROP 10999\nDROP 10061\n");

        MainActivity activity = Screens.start();
        Screens.open(activity, R.string.tab_network, NetWorkControllerFragmentNew.class);
        ListView menu = activity.findViewById(R.id.lv_pop);
        ListView apps = activity.findViewById(R.id.lv_network);

        // Expected names per menu entry, in order. Neither 10999 nor uid -1 ever appears, so only
        // uids with an installed app are listed.
        List<List<String>> expected = Arrays.asList(Arrays.asList("Alpha", "Beta"), Arrays.asList("Beta"),
                Arrays.asList("Alpha"), Arrays.asList("Beta", "Alpha"));
        for (int i = 0; i < 4; i++) {
            menu.performItemClick(null, i, i);
            // Tapping an entry must also set the cb_type checkbox label to that entry's text.
            assertEquals(menu.getAdapter().getItem(i), ((CheckBox) activity.findViewById(R.id.cb_type)).getText());
            assertEquals(expected.get(i), names(apps.getAdapter()));
        }
    }

    @Test
    public void emptyOrMissingStateGivesEmptyLists() {
        Context ctx = RuntimeEnvironment.getApplication();
        NetWorkInfoHelper helper = new NetWorkInfoHelper(ctx);
        // Every parser must return an empty list, without throwing, for empty text, an empty rule
        // list, null input and a file that does not exist.
        assertTrue(helper.getAppNames(ctx, "").isEmpty());
        assertTrue(helper.getNetManagementAppNames(ctx, "UID firewall standby rule: []\n").isEmpty());
        assertTrue(helper.getUsageStatsAppNames(ctx, null).isEmpty());
        assertTrue(helper.getIptablesAppNames(ctx, helper.getIpTableInfo("/data/stub-device/none.log")).isEmpty());
    }


    private static List<String> names(ListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((AttributeInfoBean) adapter.getItem(i)).attributeName);
        }
        return names;
    }
}
