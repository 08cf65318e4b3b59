/*
 * Feeds a hand-built device usage list through BatteryStatsHelper into PowerRankAdapter and checks
 * each row's name, percentage text, progress value and icon. The device lives in a static slot, so
 * it is cleared after each test and later tests start without stats.
 */
package com.xiaomi.systemdoctor.adapter.general;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.internal.os.BatterySipper;
import com.android.internal.os.BatterySipper.DrainType;
import com.android.internal.os.BatteryStatsImpl;
import com.xiaomi.systemdoctor.Screens;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.bean.kernel.BatteryStatsHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PowerRankAdapterTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void clearDevice() {
        BatteryStatsImpl.sDevice = null;
    }

    @Test
    public void deviceUsageListGivesOneRowPerConsumerWithNameShareBarAndIcon() {
        Screens.installApp("com.example.music", "Music", 10042);
        BatteryStatsImpl device = new BatteryStatsImpl();
        // Five consumers: idle 50, screen 124.6, app uid 10042 at 10, a user at 2 and uid 1000 at
        // 20; the rows are asserted in this same order.
        device.usage.add(new BatterySipper(DrainType.IDLE, 0, 50));
        device.usage.add(new BatterySipper(DrainType.SCREEN, 0, 124.6));
        device.usage.add(new BatterySipper(DrainType.APP, 10042, 10));
        BatterySipper user = new BatterySipper(DrainType.USER, 0, 2);
        user.userId = 10;
        device.usage.add(user);
        device.usage.add(new BatterySipper(DrainType.APP, 1000, 20));
        BatteryStatsImpl.sDevice = device;

        // Shares of the host power profile's 1000 mAh battery.
        BatteryStatsHelper helper = BatteryStatsHelper.getInstance(app);
        helper.refreshStats(0, 0);
        PowerRankAdapter adapter = new PowerRankAdapter(() -> app);
        adapter.updateData(helper.getUsageList());

        assertEquals(5, adapter.getCount());
        assertRow(adapter, 0, app.getString(R.string.power_idle), "5.0%", 5, R.drawable.power_consume_idle);
        // 124.6 of 1000 is 12.46%: the text rounds it to 12.5% while the bar gets 12, so progress
        // is truncated, as the 0.2% user row with progress 0 also shows.
        assertRow(adapter, 1, app.getString(R.string.power_screen), "12.5%", 12, R.drawable.power_consume_screen);
        // Icon 0 means the app's drawable is only checked to exist; its name comes from the label
        // installed for uid 10042.
        assertRow(adapter, 2, "Music", "1.0%", 1, 0);
        assertRow(adapter, 3, app.getString(R.string.power_user), "0.2%", 0, R.drawable.power_consume_wifi);
        // Uid 1000 has no installed package here and is named with the system process label.
        assertRow(adapter, 4, app.getString(R.string.process_system_label), "2.0%", 2, R.drawable.power_consume_other);
    }

    private void assertRow(PowerRankAdapter adapter, int position, String name, String share, int progress, int icon) {
        // A fresh row is inflated each time: convertView is null and a bare FrameLayout is the
        // parent.
        View row = adapter.getView(position, null, new FrameLayout(app));
        assertEquals(name, ((TextView) row.findViewById(android.R.id.title)).getText().toString());
        assertEquals(share, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(progress, ((ProgressBar) row.findViewById(android.R.id.progress)).getProgress());
        ImageView image = row.findViewById(android.R.id.icon);
        assertNotNull(image.getDrawable());
        if (icon != 0) {
            // getCreatedFromResId ties the drawable back to the resource it was loaded from.
            assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
        }
    }
}
