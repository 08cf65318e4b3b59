/*
 * Plain holder pairing a list of HistoryData records with two long totals.
 */
package com.xiaomi.systemdoctor.bean;

import java.util.List;

public class BatteryHistoryInfo {
	public List<HistoryData> historyItemList;
	public long screenOnTime;
	public long usageRealTime;
}
