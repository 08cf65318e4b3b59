/*
 * Single battery-history record: a command byte, a timestamp, and battery, radio, screen and CPU
 * state. It is filled either field by field after the empty constructor, or in one go from a
 * HistoryItemWrapper by key name; isDeltaData and isOverflow then classify it by cmd.
 */
package com.xiaomi.systemdoctor.bean;

import android.os.Build;

public class HistoryData implements Comparable<HistoryData> {
	private static final String TAG = "HistoryData";
	static final byte CMD_NULL = -1;
	static final byte CMD_UPDATE = 0;
	static final byte CMD_START = 4;
	static final byte CMD_CURRENT_TIME = 5;
	static final byte CMD_OVERFLOW = 6;
	static final byte CMD_RESET = 7;
	static final byte CMD_SHUTDOWN = 8;

	/**
	 * Starts at CMD_NULL (-1), so a record never given a command matches none of the named
	 * commands.
	 */
	public byte cmd = CMD_NULL;
	public long time;
	public byte batteryLevel;
	public byte batteryStatus;
	public byte batteryHealth;
	public byte batteryPlugType;
	public short batteryTemperature;
	public char batteryVoltage;
	public boolean wifiOn;
	public boolean gpsOn;
	public boolean charging;
	public boolean screenOn;
	public boolean wakelockOn;
	public boolean cpuRunning;
	public int phoneSignalStrength;
	public int states;
	public int states2;

	public HistoryData() {

	}

	/**
	 * Reads each field by key and narrows Integer values through byteValue or shortValue, so 200
	 * in a byte field reads back as -56.
	 */
	public HistoryData(HistoryItemWrapper historyItemWrapper) {
		this.time = (long) historyItemWrapper.getObjectValue("time");
		this.cmd = ((Integer) historyItemWrapper.getObjectValue("cmd"))
				.byteValue();
		this.batteryLevel = ((Integer) historyItemWrapper
				.getObjectValue("batteryLevel")).byteValue();
		this.batteryStatus = ((Integer) historyItemWrapper
				.getObjectValue("batteryStatus")).byteValue();
		this.batteryHealth = ((Integer) historyItemWrapper
				.getObjectValue("batteryHealth")).byteValue();
		this.batteryPlugType = ((Integer) historyItemWrapper
				.getObjectValue("batteryPlugType")).byteValue();
		this.batteryTemperature = ((Integer) historyItemWrapper
				.getObjectValue("batteryTemperature")).shortValue();
		// char is unsigned 16-bit, so the Integer is kept modulo 65536.
		this.batteryVoltage = (char) ((int) ((Integer) historyItemWrapper
				.getObjectValue("batteryVoltage")));
		this.wifiOn = (Boolean) historyItemWrapper
				.getObjectValue("wifiOn");
		this.gpsOn = (Boolean) historyItemWrapper
				.getObjectValue("gpsOn");
		this.charging = (Boolean) historyItemWrapper
				.getObjectValue("charging");
		this.screenOn = (Boolean) historyItemWrapper
				.getObjectValue("screenOn");
		this.wakelockOn = (Boolean) historyItemWrapper
				.getObjectValue("wakelockOn");
		this.phoneSignalStrength = (Integer) historyItemWrapper
				.getObjectValue("phoneSignalStrength");
		this.states = (Integer) historyItemWrapper
				.getObjectValue("states");
		this.states2 = (Integer) historyItemWrapper
				.getObjectValue("states2");
		// The only value checked for null; when null it takes wakelockOn, which is set above, so
		// this step must stay after that assignment.
		Boolean cpuRunning = (Boolean) historyItemWrapper
				.getObjectValue("cpuRunning");
		if (cpuRunning == null) {
			cpuRunning = wakelockOn;
		}
		this.cpuRunning = cpuRunning;
	}

	public long getTime() {
		return time;
	}

	@Override
	public int compareTo(HistoryData other) {
		return 0;
	}

	/**
	 * From API 21 an update record has cmd 0 (CMD_UPDATE); below that, cmd 1 counts as the update
	 * marker.
	 */
	public boolean isDeltaData() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {// android5.0 API 21
			return (cmd == CMD_UPDATE);
		} else {
			return (cmd == 1);
		}
	}

	public boolean isOverflow() {
		return cmd == CMD_OVERFLOW;
	}
}
