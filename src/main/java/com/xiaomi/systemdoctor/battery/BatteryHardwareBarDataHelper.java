/*
 * Turns a time-ordered battery history into bar paths for charging, screen, GPS, Wi-Fi and CPU or
 * wake-lock state, plus signal-strength ticks, all written into the given BatteryHardwareBarData.
 * Each delta record is mapped to an x position scaled across dataWidth and mirrored for
 * right-to-left layouts. A state that turns on starts a segment with moveTo, and turning off draws
 * it to that x with lineTo. finishPaths closes every segment still open at a given x and finishes
 * the signal chart. The method is synchronized on the class, so concurrent calls run one after
 * another.
 */
package com.xiaomi.systemdoctor.battery;

import android.os.Build;

import com.xiaomi.systemdoctor.bean.BatteryHardwareBarData;
import com.xiaomi.systemdoctor.bean.HistoryData;

import java.util.List;

public class BatteryHardwareBarDataHelper {
    public static synchronized void getHardwareBarData(BatteryHardwareBarData hardwareBarData, List<HistoryData> historyItemList,
                                                       int dataWidth, boolean isRtl) {
        if (historyItemList == null || historyItemList.isEmpty()) {
            return;
        }

        // The first and last record times set the span, so the list is taken to be in time order.
        long start = historyItemList.get(0).getTime();
        long walltime = historyItemList.get(historyItemList.size() - 1).getTime() - start;
        // A single record or equal first and last times would give a span of 0 and divide by zero
        // below; 1 keeps every x at 0.
        if (walltime == 0) {
            walltime = 1;
        }
        // The pending flags hold the last state drawn per bar. They all start off, so a state
        // already on at the first delta record opens a segment there.
        int lastX = 0;
        int pendingRealtimeInt = 0;
        boolean pendingPlugOn = false;
        boolean pendingScreenOn = false;
        boolean pendingGpsOn = false;
        boolean pendingWifiRunning = false;
        boolean pendingWakeLock = false;

        for (HistoryData rec : historyItemList) {
            if (rec.isDeltaData()) {
                // Multiplying before dividing keeps precision. Example: start 1000, last 5000,
                // span 4000, width 400; a record at 2000 gives (1000*400)/4000 = 100, or 400 - 100
                // = 300 when right-to-left.
                lastX = (int) (((rec.getTime() - start) * dataWidth) / walltime);
                if (isRtl) {
                    lastX = dataWidth - lastX;
                }
                boolean plugOn = rec.charging;
                // Only a change of state touches the path. An off after an on draws the segment
                // from the earlier moveTo to this x.
                if (plugOn != pendingPlugOn) {
                    if (plugOn) {
                        hardwareBarData.chargingPath.moveTo(lastX, hardwareBarData.chargingOffset);
                    } else {
                        hardwareBarData.chargingPath.lineTo(lastX, hardwareBarData.chargingOffset);
                    }
                    pendingPlugOn = plugOn;
                }
                boolean screenOn = rec.screenOn;
                if (screenOn != pendingScreenOn) {
                    if (screenOn) {
                        hardwareBarData.screenOnPath.moveTo(lastX, hardwareBarData.screenOffset);
                    } else {
                        hardwareBarData.screenOnPath.lineTo(lastX, hardwareBarData.screenOffset);
                    }
                    pendingScreenOn = screenOn;
                }
                boolean gpsOn = rec.gpsOn;
                if (gpsOn != pendingGpsOn) {
                    if (gpsOn) {
                        hardwareBarData.gpsOnPath.moveTo(lastX, hardwareBarData.gpsOffset);
                    } else {
                        hardwareBarData.gpsOnPath.lineTo(lastX, hardwareBarData.gpsOffset);
                    }
                    pendingGpsOn = gpsOn;
                }
                boolean wifiRunning = rec.wifiOn;
                if (wifiRunning != pendingWifiRunning) {
                    if (wifiRunning) {
                        hardwareBarData.wifiRunningPath.moveTo(lastX, hardwareBarData.wifiOffset);
                    } else {
                        hardwareBarData.wifiRunningPath.lineTo(lastX, hardwareBarData.wifiOffset);
                    }
                    pendingWifiRunning = wifiRunning;
                }
                boolean wakeLockOn;
                // Above KitKat the CPU-running flag is used, and otherwise the wake-lock flag.
                // Screen-on counts as awake either way.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                    wakeLockOn = rec.cpuRunning | rec.screenOn;
                } else {
                    wakeLockOn = rec.wakelockOn | rec.screenOn;
                }
                if (wakeLockOn != pendingWakeLock) {
                    if (wakeLockOn) {
                        hardwareBarData.cpuRunningPath.moveTo(lastX, hardwareBarData.cpuRunningOffset);
                    } else {
                        hardwareBarData.cpuRunningPath.lineTo(lastX, hardwareBarData.cpuRunningOffset);
                    }
                    pendingWakeLock = wakeLockOn;
                }
                // Every delta record adds a signal tick at its x, whether or not any bar changed.
                int bin = rec.phoneSignalStrength;
                hardwareBarData.signalChart.addTick(lastX, bin);
            } else if (!rec.isOverflow() && pendingRealtimeInt != 0) {
                finishPaths(hardwareBarData, lastX + 1, pendingPlugOn, pendingScreenOn, pendingGpsOn, pendingWifiRunning, pendingWakeLock);
                pendingRealtimeInt = 0;
                pendingWakeLock = false;
                pendingGpsOn = pendingWakeLock;
                pendingScreenOn = pendingWakeLock;
                pendingPlugOn = pendingWakeLock;
            }
        }

        // Segments still open are drawn to the chart edge: dataWidth for left-to-right, 0 for
        // right-to-left.
        if (isRtl)
            lastX = 0;
        else
            lastX = dataWidth;
        finishPaths(hardwareBarData, lastX, pendingPlugOn, pendingScreenOn, pendingGpsOn, pendingWifiRunning, pendingWakeLock);
    }

    /**
     * Only states still on get a closing lineTo, so a moveTo is never left without its end. The
     * signal chart is finished on every call at the same x.
     */
    private static void finishPaths(BatteryHardwareBarData hardwareBarData, int lastX,
                                    boolean pendingPlugOn, boolean pendingScreenOn, boolean pendingGpsOn,
                                    boolean pendingWifiRunning, boolean pendingWakeLock) {
        if (pendingPlugOn) {
            hardwareBarData.chargingPath.lineTo(lastX, hardwareBarData.chargingOffset);
        }
        if (pendingScreenOn) {
            hardwareBarData.screenOnPath.lineTo(lastX, hardwareBarData.screenOffset);
        }
        if (pendingGpsOn) {
            hardwareBarData.gpsOnPath.lineTo(lastX, hardwareBarData.gpsOffset);
        }
        if (pendingWifiRunning) {
            hardwareBarData.wifiRunningPath.lineTo(lastX, hardwareBarData.wifiOffset);
        }
        if (pendingWakeLock) {
            hardwareBarData.cpuRunningPath.lineTo(lastX, hardwareBarData.cpuRunningOffset);
        }

        hardwareBarData.signalChart.finish(lastX);
    }

}
