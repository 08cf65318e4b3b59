package com.xiaomi.systemdoctor.bean.base;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Jackson JsonProperty names map JSON keys to fields. m_total is not computed here from sent plus
 * received.
 */
public class NetworkUsageDto implements Serializable{
	//uid of app
	@JsonProperty("uid")
	public int m_uid = -1;
	//download flow
	@JsonProperty("bytes_received")
	public long m_bytesReceived = 0;
	//upload flow
	@JsonProperty("bytes_sent")
	public long m_bytesSent = 0;
	//interface name
	@JsonProperty("iface")
	public String m_iface = "";
	//total flow
	@JsonProperty("total")
	public long m_total;
	
}
