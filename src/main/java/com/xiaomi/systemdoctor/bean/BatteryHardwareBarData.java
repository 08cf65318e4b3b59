/*
 * Plain holder of drawing data: a Path and an int offset for each of five hardware rows, plus a
 * ChartData for signal.
 */
package com.xiaomi.systemdoctor.bean;

import android.graphics.Path;

public class BatteryHardwareBarData {
	public Path cpuRunningPath;
	public int cpuRunningOffset;
	public int gpsOffset;
	public Path gpsOnPath;
	public int wifiOffset;
	public Path wifiRunningPath;
	public int chargingOffset;
	public Path chargingPath;
	public int screenOffset;
	public Path screenOnPath;
	public ChartData signalChart;
}
