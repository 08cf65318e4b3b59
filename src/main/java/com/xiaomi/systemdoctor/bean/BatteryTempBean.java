/*
 * Serializable sample pairing a long time with a short battery temperature.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;

public class BatteryTempBean implements Serializable{
	private static final long serialVersionUID = 1L;	
	public long time;
	public short batteryTemperature;
}
