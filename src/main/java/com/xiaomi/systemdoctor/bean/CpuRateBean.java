/*
 * Serializable sample holding a time, a raw frequency in kHz and its display text.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;
import java.text.DecimalFormat;

public class CpuRateBean implements Serializable{
	private static final long serialVersionUID = 1L;
	public String rate;
	public long time;
	public int freqkHz;
	
	/**
	 * Stores the kHz value and writes text into rate using the largest unit whose value is at
	 * least 1: 1500000 kHz gives "1.5 GHz", 800000 gives "800 MHz", 500 gives "500 kHz".
	 */
	public void formatFreq(int freqKhz){
		freqkHz = freqKhz;
		double freqMhz = (double)freqkHz/1000;
		double freqGhz = (double)freqkHz/1000/1000;
		String result;
		// At most two decimals with trailing zeros dropped, so 1234567 kHz becomes "1.23 GHz"; the
		// decimal separator follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		if(freqGhz >= 1){
			result = df.format(freqGhz) + " GHz";
		}else if(freqMhz >= 1){
			result = df.format(freqMhz) + " MHz";
		}else{
			result = df.format(freqkHz) + " kHz";
		}
		rate = result;
	}
}
