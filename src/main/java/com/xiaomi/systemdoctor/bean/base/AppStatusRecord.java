package com.xiaomi.systemdoctor.bean.base;

/**
 * Mutable holder for one app's recent usage. The only constructor sets every field, so the field
 * defaults below are always overwritten.
 */
public class AppStatusRecord{
	/**App uid*/
	private int uid= -1;
	/**App name*/
	private String name;
	/**Recent cpu usage*/
	private long cpuTime = 0;
	/**Recent wake lock name*/
	private String wakeName;
	/**Recent wake lock usage time*/
	private long wakelockTime = 0;
	/**Recent foreground time*/
	private long foreground = 0;
	/**Recent wakeup induce alarm name*/
	private String wakeupName;
	/**Recent wakeup induce alarm count*/
	private int wakeupTime = 0;
	/**Recent mobile usgage*/
	private long mobile = 0;
	/**Recent gps usage*/
	private long gps = 0;
	/**
	 * @param uid app uid
	 * @param name app's process name
	 * @param cpuTime app's cpu time
	 * @param wlName app's power wake lock name
	 * @param wlTime app's power wake lock time
	 * @param fgTime app's foreground time
	 * @param wakeupName app's wakeup triggered alarm's name
	 * @param wakeupTime app's wakeup triggered alarm's count
	 * @param mobileTime app's mobile data transfer time
	 * @param gpsTime app's gps usage time
	 */
	public AppStatusRecord(int uid, String name, long cpuTime,
			String wlName, long wlTime, long fgTime, String wakeupName,
			int wakeupTime, long mobileTime, long gpsTime) {
		super();
		this.uid = uid;
		this.name = name;
		this.cpuTime = cpuTime;
		// The wl* parameters fill wakeName and wakelockTime, and fgTime fills foreground; the
		// parameter names differ from the field names.
		this.wakeName = wlName;
		this.wakelockTime = wlTime;
		this.foreground = fgTime;
		this.wakeupName = wakeupName;
		// Holds a count of wakeup-inducing alarms, not a duration, despite the name.
		this.wakeupTime = wakeupTime;
		this.mobile = mobileTime;
		this.gps = gpsTime;
	}
	public int getUid() {
		return uid;
	}
	public void setUid(int uid) {
		this.uid = uid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getCpuTime() {
		return cpuTime;
	}
	public void setCpuTime(long cpuTime) {
		this.cpuTime = cpuTime;
	}
	public String getWakeName() {
		return wakeName;
	}
	public void setWakeName(String wakeName) {
		this.wakeName = wakeName;
	}
	public long getWakelockTime() {
		return wakelockTime;
	}
	public void setWakelockTime(long wakelockTime) {
		this.wakelockTime = wakelockTime;
	}
	public long getForeground() {
		return foreground;
	}
	public void setForeground(long foreground) {
		this.foreground = foreground;
	}
	public String getWakeupName() {
		return wakeupName;
	}
	public void setWakeupName(String wakeupName) {
		this.wakeupName = wakeupName;
	}
	/**
	 * Returns the alarm wakeup count. Setters store any value without range checks.
	 */
	public int getWakeupTime() {
		return wakeupTime;
	}
	public void setWakeupTime(int wakeupTime) {
		this.wakeupTime = wakeupTime;
	}
	public long getMobile() {
		return mobile;
	}
	public void setMobile(long mobile) {
		this.mobile = mobile;
	}
	public long getGps() {
		return gps;
	}
	public void setGps(long gps) {
		this.gps = gps;
	}
}
