/*
 * Serializable record of one CPU entry: name, path, latest and maximum frequency.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;
import java.util.concurrent.LinkedBlockingDeque;

public class CpuInfoBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String name;
	public String path;
	public String lastedFreq;
	public int maxFreq;
	/**
	 * Raw-typed deque, so its elements come out as Object.
	 */
	public LinkedBlockingDeque rateBeans;
}
