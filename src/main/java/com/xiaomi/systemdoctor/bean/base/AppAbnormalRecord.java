/*
 * Immutable value for one abnormal-usage finding: all fields are set once by the constructor and
 * read through getters.
 */
package com.xiaomi.systemdoctor.bean.base;

/**
 * One abnormal-usage finding for an app. aType follows SystemDoctorManager.TYPE_APP_*:
 * 1 background CPU, 2 wakelock, 3 wakeup alarms, 4 mobile radio, 5 GPS.
 */
public class AppAbnormalRecord {
	/**App uid*/
	private int uid;
	/**App name*/
	private String uName;
	/**Abnormal type*/
	private int aType;
	/**Name of the abnormal item: the wakelock or alarm name, or "acpua", "aradioa", "agpsa"*/
	private String tName;
	/**Abnormal time in ms*/
	private long time;
	/**Abnormal count, used instead of time for wakeup alarms*/
	private int count;

	/**
	 * Both time and count are always passed; the field notes say which one applies for each aType.
	 */
	public AppAbnormalRecord(int uid, String uName, int aType, String tName, long time, int count) {
		this.uid = uid;
		this.uName = uName;
		this.aType = aType;
		this.tName = tName;
		this.time = time;
		this.count = count;
	}

	public int getUid() {
		return uid;
	}

	public String getuName() {
		return uName;
	}

	public int getaType() {
		return aType;
	}

	public String gettName() {
		return tName;
	}

	public long getTime() {
		return time;
	}
}
