/*
 * Plain holder for the fields of one battery history record, filled one field at a time, with a
 * lookup that returns any field's value boxed by its name.
 */
package com.xiaomi.systemdoctor.bean;

/**
 * Holds one battery history record as read by reflection. getObjectValue hands the values out the
 * way HistoryData casts them: whole numbers as Integer, flags as Boolean, time as Long.
 */
public class HistoryItemWrapper {
	public byte cmd;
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
	public int eventCode;
	/**
	 * eventCode and eventTag have no case in getObjectValue, which gives null for them.
	 */
	public EventTag eventTag;

	public static class EventTag {
		public String string;
		public int uid;
	}

	/**
	 * Null for a name that is not a record value.
	 */
	public Object getObjectValue(String fieldName) {
		// A switch on a String throws NullPointerException for a null name, so callers must pass a
		// name.
		switch (fieldName) {
			case "time":
				return time;
			case "cmd":
				// Narrow fields are widened to int so every whole number boxes to Integer; a
				// batteryLevel byte of 85 returns Integer 85.
				return (int) cmd;
			case "batteryLevel":
				return (int) batteryLevel;
			case "batteryStatus":
				return (int) batteryStatus;
			case "batteryHealth":
				return (int) batteryHealth;
			case "batteryPlugType":
				return (int) batteryPlugType;
			case "batteryTemperature":
				return (int) batteryTemperature;
			case "batteryVoltage":
				// A char is unsigned, so values up to 65535 come back unchanged as an int.
				return (int) batteryVoltage;
			case "phoneSignalStrength":
				return phoneSignalStrength;
			case "states":
				return states;
			case "states2":
				return states2;
			case "wifiOn":
				return wifiOn;
			case "gpsOn":
				return gpsOn;
			case "charging":
				return charging;
			case "screenOn":
				return screenOn;
			case "wakelockOn":
				return wakelockOn;
			case "cpuRunning":
				return cpuRunning;
			default:
				return null;
		}
	}
}
