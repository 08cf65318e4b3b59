/*
 * Serializable holder of six public String fields with no logic; callers set and read them
 * directly.
 */
package com.xiaomi.systemdoctor.bean;

import java.io.Serializable;

public class NetWorkInfoBean implements Serializable {
    private static final long serialVersionUID = 1L;
    public String connetivity;
    public String netmg;
    public String appName;
    public String usage;
    public String iptables;
    public String netPolicy;
}
