/*
 * Holds a uid-keyed record for Jackson JSON: uid (-1 until set), frequency, a total, and a
 * duration in milliseconds.
 */
package com.xiaomi.systemdoctor.bean.base;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class StateDto implements Serializable {

    @JsonProperty("uid")
    public int m_uid = -1;
    @JsonProperty("freq")
    public int m_freq  = 0;
    @JsonProperty("total")
    public long m_total;
    @JsonProperty("duration_ms")
    public long m_duration = 0;

}
