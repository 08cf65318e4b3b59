/*
 * Registers five Robolectric sensors before the sensor tab opens, then sends one reading to each
 * plus a second light reading. It checks that the tab's text shows the latest value of each sensor
 * in its own format, and that removing the fragment unregisters all its listeners.
 */
package com.xiaomi.systemdoctor.fragment.general;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.systemdoctor.MainActivity;
import com.xiaomi.systemdoctor.R;
import com.xiaomi.systemdoctor.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class SensorInfoFragmentTest {

    @Test
    public void showsTheLatestReadingOfEachSensor() {
        ShadowSensorManager sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE));
        int[] types = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LIGHT, Sensor.TYPE_AMBIENT_TEMPERATURE,
                Sensor.TYPE_PRESSURE, Sensor.TYPE_PROXIMITY};
        Sensor[] added = new Sensor[types.length];
        for (int i = 0; i < types.length; i++) {
            added[i] = ShadowSensor.newInstance(types[i]);
            // The sensors are added before Screens.start, so they are already present when the tab
            // opens.
            sensors.addSensor(added[i]);
        }
        MainActivity activity = Screens.start();
        SensorInfoFragment screen = (SensorInfoFragment) Screens.open(activity, R.string.tab_sensor, SensorInfoFragment.class);

        float[][] values = {{0.12f, -9.81f, 0.5f}, {123.456f}, {21.5f}, {1013.25f}, {5f}};
        for (int i = 0; i < types.length; i++) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(added[i], values[i]).build(), added[i]);
        }
        // A second light reading of 80 must replace 123.456, so only the latest value per sensor
        // is shown.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(added[1], new float[]{80f}).build(), added[1]);

        // The fragment's root view is a ScrollView whose first child holds all of the text.
        TextView text = (TextView) ((ScrollView) screen.getView()).getChildAt(0);
        // Accelerometer axes are printed to one decimal (0.12 → 0.1, -9.81 → -9.8); the other
        // readings keep their float text, e.g. 5f → 5.0.
        assertEquals("ACCELEROMETER:\nx: 0.1  y: -9.8  z: 0.5"
                + "\n\nLIGHTSENSOR:\nlux: 80.0"
                + "\n\nTEMPERATURE:\ntemperature: 21.5 °C"
                + "\n\nPRESSURE:\npressure: 1013.25 hPa"
                + "\n\nPROXIMITY:\ndistance: 5.0 cm\n\n", text.getText().toString());

        // commitNow removes the fragment at once, so the listener count can be checked right
        // after.
        activity.getFragmentManager().beginTransaction().remove(screen).commitNow();
        assertEquals(0, sensors.getListeners().size());
    }
}
