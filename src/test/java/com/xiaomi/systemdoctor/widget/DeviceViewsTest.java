/*
 * Robolectric tests of the list adapters and the battery temperature chart. The adapter tests fill
 * rows through updateData and then call getView twice, passing the first row's view back as
 * convertView for the second. This checks that a recycled view keeps no text from the row before.
 * The chart test draws into a bitmap canvas whose shadow records every rect and text, then checks
 * bar placement, size, color and the label.
 */
package com.xiaomi.systemdoctor.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.adapter.DiagnosisAttributeInfoAdapter;
import com.xiaomi.systemdoctor.adapter.NetWorkInfoAdapter;
import com.xiaomi.systemdoctor.adapter.general.AttributeInfoAdapter;
import com.xiaomi.systemdoctor.bean.AttributeInfoBean;
import com.xiaomi.systemdoctor.bean.BatteryTempBean;
import com.xiaomi.systemdoctor.bean.NetWorkInfoBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas.RectPaintHistoryEvent;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class DeviceViewsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void networkAdapterInflatesTheLayoutItIsGiven() {
        // Given item_thermal_list, the row must contain tv_value and lack tv_appname, showing the
        // adapter inflated the layout passed in rather than its own.
        NetWorkInfoAdapter adapter = new NetWorkInfoAdapter(app, R.layout.item_thermal_list);
        ArrayList<NetWorkInfoBean> rows = new ArrayList<>();
        // The only row is null, so getView must cope with a missing bean without throwing.
        rows.add(null);
        adapter.updateData(rows);
        View row = adapter.getView(0, null, new FrameLayout(app));
        assertNotNull(row.findViewById(R.id.tv_value));
        assertNull(row.findViewById(R.id.tv_appname));
    }

    @Test
    public void aRecycledRowShowsNothingOfTheRowBefore() {
        FrameLayout parent = new FrameLayout(app);
        AttributeInfoBean full = AttributeInfoBean.createInfoBean("a", "1", 0);
        AttributeInfoAdapter attributes = new AttributeInfoAdapter(app);
        attributes.updateData(new ArrayList<>(Arrays.asList(full, AttributeInfoBean.createInfoBean("", null, 0))));
        // Row 0 fills the view with "a" and "1", and that view is reused for row 1, whose name is
        // empty and value null. The joined text must be "", so both fields have to be cleared.
        View row = attributes.getView(1, attributes.getView(0, null, parent), parent);
        assertEquals("", text(row, R.id.tv_name) + text(row, R.id.tv_value));
        DiagnosisAttributeInfoAdapter diagnosis = new DiagnosisAttributeInfoAdapter(app);
        diagnosis.updateData(new ArrayList<>(Arrays.asList(full, AttributeInfoBean.createInfoBean("b", null, 0))));
        row = diagnosis.getView(1, diagnosis.getView(0, null, parent), parent);
        // Here the name "b" must show while the null value leaves the value field empty, so the
        // joined text is exactly "b".
        assertEquals("b", text(row, R.id.tv_name) + text(row, R.id.tv_value));

        NetWorkInfoBean alpha = new NetWorkInfoBean(), beta = new NetWorkInfoBean();
        alpha.appName = "Alpha";
        alpha.usage = "12 KB";
        alpha.iptables = "DROP";
        beta.appName = "Beta";
        NetWorkInfoAdapter network = new NetWorkInfoAdapter(app);
        network.updateData(new ArrayList<>(Arrays.asList(alpha, beta)));
        // Beta sets only appName, so Alpha's "12 KB" usage and "DROP" iptables text must be
        // cleared from the reused view.
        row = network.getView(1, network.getView(0, null, parent), parent);
        assertEquals("Beta", text(row, R.id.tv_appname) + text(row, R.id.tv_usage) + text(row, R.id.tv_iptables));
    }

    private static String text(View row, int id) {
        // Throws ClassCastException or NullPointerException if the id is missing from the row or
        // is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void temperatureChartDrawsOneBarPerSampleFromTheRightAndLabelsTheLast() {
        LinkedBlockingDeque<BatteryTempBean> samples = new LinkedBlockingDeque<>();
        samples.add(sample(1000, 40));
        // Two samples 60 seconds apart at 40 and 20 degrees. The second is the newest, and its
        // value is the one the label must show.
        samples.add(sample(61000, 20));
        BatteryTempChart chart = new BatteryTempChart(app);
        chart.setStats(samples);
        // Nothing measures the chart, so layout alone sets its 660 by 500 size, which the bar
        // geometry below is checked against.
        chart.layout(0, 0, 660, 500);
        Canvas canvas = new Canvas(Bitmap.createBitmap(660, 500, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);

        ShadowLegacyCanvas drawn = Shadow.extract(canvas);
        // Exactly two rects are drawn, one bar per sample, so the chart may draw nothing else as a
        // rect.
        assertEquals(2, drawn.getRectPaintHistoryCount());
        RectPaintHistoryEvent first = drawn.getDrawnRect(0), last = drawn.getDrawnRect(1);
        // The first rect drawn is the 40-degree bar, per the height check below. It ends at the
        // right edge, 660, and each later bar sits to the left of the one before.
        assertEquals(660, first.rect.right, 0);
        // Each bar ends where the one before starts, within the pixel that integer division loses.
        assertEquals(first.rect.left, last.rect.right, 1);
        assertEquals(first.rect.width(), last.rect.width(), 0);
        assertEquals(500, last.rect.bottom, 0);
        // 40 degrees stand twice as high as 20 degrees, within a pixel of rounding.
        assertEquals(2 * last.rect.height(), first.rect.height(), 1);
        // The 40-degree bar must be painted with the pc_power_center_battery_good color, which
        // pins the color chosen for that temperature.
        assertEquals(app.getColor(R.color.pc_power_center_battery_good), first.paint.getColor());
        boolean labelled = false;
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            // The |= keeps any earlier match, so the label may be drawn at any position among the
            // texts. It must read exactly as given, with the last sample's 20 and the ℃ sign
            // U+2103.
            labelled |= drawn.getDrawnTextEvent(i).text.equals("当前20\u2103");
        }
        assertTrue(labelled);
    }

    private static BatteryTempBean sample(long time, int degrees) {
        BatteryTempBean bean = new BatteryTempBean();
        bean.time = time;
        // batteryTemperature is a short, so the int is narrowed. The test values 40 and 20 fit
        // without loss.
        bean.batteryTemperature = (short) degrees;
        return bean;
    }
}
