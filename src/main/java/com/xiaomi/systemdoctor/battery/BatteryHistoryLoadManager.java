/*
 * Lazily created singleton that turns the device's battery history into HistoryData records. Both
 * public loads build a new BatteryHistoryHelper and go through loadHistory, which starts the
 * iteration, copies records through one reused HistoryItemWrapper and always finishes the
 * iteration. Failures are logged and turned into empty results instead of being thrown.
 */
package com.xiaomi.systemdoctor.battery;

import android.content.Context;
import android.util.Log;

import com.xiaomi.systemdoctor.bean.BatteryHistoryInfo;
import com.xiaomi.systemdoctor.bean.HistoryData;
import com.xiaomi.systemdoctor.bean.HistoryItemWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the battery history since the last charge through BatteryHistoryHelper. Called off the
 * main thread; one load at a time, because the device iterates its history once per helper.
 */
public class BatteryHistoryLoadManager {
    private static final String TAG = "BatteryHistoryLoadManager";
    private static BatteryHistoryLoadManager sInstance;

    public static synchronized BatteryHistoryLoadManager getInstance() {
        if (sInstance == null) {
            sInstance = new BatteryHistoryLoadManager();
        }
        return sInstance;
    }

    /**
     * Never null. Without battery stats the list is empty and both times are 0. Times are in ms.
     */
    public synchronized BatteryHistoryInfo getFullHistoryInfo(Context ctx) {
        // Built before the try, so a failure at any step still returns an object with a non-null
        // list.
        BatteryHistoryInfo info = new BatteryHistoryInfo();
        info.historyItemList = new ArrayList<HistoryData>();
        try {
            BatteryHistoryHelper helper = new BatteryHistoryHelper(ctx);
            // Assigned before the times are read, so an exception while reading them keeps the
            // loaded list but leaves both times at 0.
            info.historyItemList = loadHistory(helper);
            // The helper returns microseconds.
            info.screenOnTime = helper.getScreenOnTime() / 1000;
            info.usageRealTime = helper.getBatteryUsageRealtime() / 1000;
        } catch (Exception e) {
            Log.e(TAG, "getFullHistoryInfo: " + e);
        }
        return info;
    }

    public synchronized List<HistoryData> getHistoryList(Context ctx) {
        try {
            return loadHistory(new BatteryHistoryHelper(ctx));
        } catch (Exception e) {
            Log.e(TAG, "getHistoryList: " + e);
            // A new mutable list, so callers may add to the result.
            return new ArrayList<HistoryData>();
        }
    }

    /**
     * Records in the device's order, which is time order.
     */
    private ArrayList<HistoryData> loadHistory(BatteryHistoryHelper helper) throws NoSuchFieldException {
        ArrayList<HistoryData> list = new ArrayList<HistoryData>();
        if (helper.startIterate()) {
            try {
                // One wrapper is refilled by every getNextHistoryItem call, so each HistoryData is
                // built from it before the next read overwrites it.
                HistoryItemWrapper wrapper = new HistoryItemWrapper();
                while (helper.getNextHistoryItem(wrapper)) {
                    list.add(new HistoryData(wrapper));
                }
            } finally {
                // In finally so the iteration ends even when reading a record throws; a false
                // startIterate skips both and yields an empty list.
                helper.finishIterate();
            }
        }
        return list;
    }
}
