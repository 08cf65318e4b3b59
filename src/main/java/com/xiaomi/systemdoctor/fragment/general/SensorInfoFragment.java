/*
 * Shows live readings from the accelerometer and from the light, ambient temperature, pressure and
 * proximity sensors as one text block in a scrolling TextView. onCreate registers one listener on
 * all five default sensors. Each event rounds the new values into static fields and rebuilds the
 * whole block from all of them, so a sensor that has not reported yet shows 0 or its last stored
 * value. Separately, message 1 on the background handler, sent when the page becomes visible, runs
 * getData and then fillUI through the UI handler; fillUI clears the text and appends the entries
 * of mResultStats.
 */
package com.xiaomi.systemdoctor.fragment.general;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.xiaomi.systemdoctor.base.BaseFragment;
import com.xiaomi.systemdoctor.util.LogUtil;

import java.util.ArrayList;

public class SensorInfoFragment extends BaseFragment {
    private final static String TAG = SensorInfoFragment.class.getSimpleName();
    private TextView mTextView;
    private ScrollView mScrollView;
    private Context mContext;
    private SensorManager sm;
    /**
     * Static, so the rounded readings are shared by all instances and survive fragment recreation;
     * a new instance first shows the values left by the previous one.
     */
    private static float strx = 0, strz = 0, stry = 0, strtemp = 0, lux = 0, strpre = 0, strpro = 0;
    private Sensor acc, lightSensor, temp, pressure, prox;
    /**
     * One final instance, so the unregister call in onDestroy removes exactly the listener
     * registered in onCreate.
     */
    private final MySensorListener mSensorListener = new MySensorListener();
    /**
     * Lines printed by fillUI; initData creates the list empty in onCreate.
     */
    private ArrayList<String> mResultStats;
    private String strall;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getContext();
        sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null for a type the device lacks; that sensor then sends no
        // events, and its field keeps its earlier value.
        lightSensor = sm.getDefaultSensor(Sensor.TYPE_LIGHT);
        acc = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        temp = sm.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        pressure = sm.getDefaultSensor(Sensor.TYPE_PRESSURE);
        prox = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // One listener serves every sensor: it writes the same static fields and the same mTextView,
        // and onDestroy unregisters it from all of them.
        sm.registerListener(mSensorListener, acc, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(mSensorListener, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(mSensorListener, temp, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(mSensorListener, pressure, SensorManager.SENSOR_DELAY_NORMAL);
        sm.registerListener(mSensorListener, prox, SensorManager.SENSOR_DELAY_NORMAL);
        initData();
    }

    /**
     * Writes mTextView directly, so it relies on onCreateView having created the TextView before
     * the first event arrives.
     */
    private class MySensorListener implements SensorEventListener {

        @Override
        public void onSensorChanged(SensorEvent event) {
            // Each case updates only its own sensor's fields, then rebuilds all five sections, so
            // every redraw carries the latest stored value of each sensor.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_LIGHT:
                    // Rounds to two decimals: 123.456 lux gives Math.round(12345.6) = 12346, and
                    // 12346 / 100.0f = 123.46.
                    lux = Math.round(event.values[0] * 100) / 100.0f;
                    strall = "ACCELEROMETER" + ":\nx: " + strx + "  y: " + stry + "  z: " + strz +
                            "\n\nLIGHTSENSOR" + ":\nlux: " + lux +
                            "\n\nTEMPERATURE" + ":\ntemperature: " + strtemp + " °C" +
                            "\n\nPRESSURE" + ":\npressure: " + strpre + " hPa" +
                            "\n\nPROXIMITY" + ":\ndistance: " + strpro + " cm" +
                            "\n\n";
                    mTextView.setText(strall);
                    break;
                case Sensor.TYPE_ACCELEROMETER:
                    // Axes keep one decimal: 9.806 gives Math.round(98.06) = 98, then 98 / 10.0f =
                    // 9.8.
                    strx = Math.round(event.values[0] * 10) / 10.0f;
                    stry = Math.round(event.values[1] * 10) / 10.0f;
                    strz = Math.round(event.values[2] * 10) / 10.0f;
                    strall = "ACCELEROMETER" + ":\nx: " + strx + "  y: " + stry + "  z: " + strz +
                            "\n\nLIGHTSENSOR" + ":\nlux: " + lux +
                            "\n\nTEMPERATURE" + ":\ntemperature: " + strtemp + " °C" +
                            "\n\nPRESSURE" + ":\npressure: " + strpre + " hPa" +
                            "\n\nPROXIMITY" + ":\ndistance: " + strpro + " cm" +
                            "\n\n";
                    mTextView.setText(strall);
                    break;
                case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    strtemp = Math.round(event.values[0] * 100) / 100.0f;
                    strall = "ACCELEROMETER" + ":\nx: " + strx + "  y: " + stry + "  z: " + strz +
                            "\n\nLIGHTSENSOR" + ":\nlux: " + lux +
                            "\n\nTEMPERATURE" + ":\ntemperature: " + strtemp + " °C" +
                            "\n\nPRESSURE" + ":\npressure: " + strpre + " hPa" +
                            "\n\nPROXIMITY" + ":\ndistance: " + strpro + " cm" +
                            "\n\n";
                    mTextView.setText(strall);
                    break;
                case Sensor.TYPE_PRESSURE:
                    strpre = Math.round(event.values[0] * 100) / 100.0f;
                    strall = "ACCELEROMETER" + ":\nx: " + strx + "  y: " + stry + "  z: " + strz +
                            "\n\nLIGHTSENSOR" + ":\nlux: " + lux +
                            "\n\nTEMPERATURE" + ":\ntemperature: " + strtemp + " °C" +
                            "\n\nPRESSURE" + ":\npressure: " + strpre + " hPa" +
                            "\n\nPROXIMITY" + ":\ndistance: " + strpro + " cm" +
                            "\n\n";
                    mTextView.setText(strall);
                    break;
                case Sensor.TYPE_PROXIMITY:
                    strpro = Math.round(event.values[0] * 100) / 100.0f;
                    strall = "ACCELEROMETER" + ":\nx: " + strx + "  y: " + stry + "  z: " + strz +
                            "\n\nLIGHTSENSOR" + ":\nlux: " + lux +
                            "\n\nTEMPERATURE" + ":\ntemperature: " + strtemp + " °C" +
                            "\n\nPRESSURE" + ":\npressure: " + strpre + " hPa" +
                            "\n\nPROXIMITY" + ":\ndistance: " + strpro + " cm" +
                            "\n\n";
                    mTextView.setText(strall);
                    break;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtil.d(TAG, "onResume");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A queued load is replaced by one new load when the page becomes visible and only
        // cancelled when it is hidden; nothing happens before mBackgroundHandler exists.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeMessages(1);
            if (isVisibleToUser) {
                mBackgroundHandler.sendEmptyMessage(1);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        LogUtil.d(TAG, "onPause");
        // Only queued loads are dropped here; the sensors keep reporting while paused, and
        // registration ends only in onDestroy.
        if (mBackgroundHandler != null) {
            mBackgroundHandler.removeMessages(1);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        sm.unregisterListener(mSensorListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The views are built in code; the ScrollView wraps the TextView so that print can scroll
        // to the end.
        mTextView = new TextView(mContext);//新建一个textView，动态显示数据变化
        mTextView.setText("");
        mScrollView = new ScrollView(mContext);
        mScrollView.addView(mTextView);
        return mScrollView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Appends rather than replaces the text.
     */
    protected void print(CharSequence s) {
        mTextView.append(s);
        // Posted, so the scroll runs later on the UI handler, after the appended text has been
        // laid out.
        mScrollView.post(new Runnable() {
            @Override
            public void run() {
                mScrollView.fullScroll(View.FOCUS_DOWN);
            }
        });

    }

    private void fillUI() {
        // Clearing also wipes the sensor block until the next sensor event rewrites it; with a
        // null or empty mResultStats the method stops after this.
        mTextView.setText("");
        if (mResultStats == null
                || mResultStats.size() < 1) {
            return;
        }
        for (String str : mResultStats) {
            print(str);
        }
    }

    @Override
    public void doInBackground(Message msg) {
        super.doInBackground(msg);
        switch (msg.what) {
            case 1:
                // Any exception from getData is swallowed and the UI message is then not sent, so
                // fillUI runs only after a load that returns normally.
                try {
                    getData();
                    mUiHandler.sendEmptyMessage(1);
                } catch (Exception e) {
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void doInMainThread(Message msg) {
        super.doInBackground(msg);
        switch (msg.what) {
            case 1:
                // Runs after each load on the background handler that returns normally.
                fillUI();
                break;

            default:
                break;
        }
    }

    private void getData() throws Exception {

    }

    private void requestData(boolean isDelay) {
        // Drops any queued load and queues a fresh one at once; there is no null check here, so
        // mBackgroundHandler must already exist.
        mBackgroundHandler.removeMessages(1);
        mBackgroundHandler.sendEmptyMessage(1);
    }

    @Override
    public void initView(View view) {
    }

    @Override
    public void initData() {
        // Runs from onCreate, so mResultStats is non-null before any load; fillUI stops after
        // clearing while the list is empty.
        mResultStats = new ArrayList<>();
    }
}
