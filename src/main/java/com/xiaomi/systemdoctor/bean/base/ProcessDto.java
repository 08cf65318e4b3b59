/*
 * Holds one process's record for JSON through Jackson: its name, owning uid (-1 until set), user
 * and system times, a total and a start count, each tied to a snake_case key.
 */
package com.xiaomi.systemdoctor.bean.base;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonProperty;

public class ProcessDto implements Serializable {
    @JsonProperty("name")
    public String m_name;
    @JsonProperty("uid")
    public int m_uid = -1;
    @JsonProperty("user_time")
    public long m_userTime;
    @JsonProperty("system_time")
    public long m_systemTime;
    @JsonProperty("total")
    public long m_total;
    @JsonProperty("starts")
    public int m_starts;

}
