/*
 * Jackson 1.x DTO whose fields bind to the JSON keys "number" and "intent".
 */
package com.xiaomi.systemdoctor.bean.base;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class AlarmItemDto implements Serializable{
    @JsonProperty("number")
    public long m_nNumber;
    @JsonProperty("intent")
    public String m_strIntent;
}
