// Stand-in for the messaging library's constants class com.xiaomi.channel.common.network.XMConstants:
// the host-list ("bucket") URL templates HostManager formats with the uuid. Utils.doGet swaps the host
// for a preferred API host, so the path is what the server sees.
package com.xiaomi.channel.common.network;

public class XMConstants {
    /** Host list for one tid (sent as a parameter). */
    public static final String BUCKET_TEMPLATE = "http://resolver.chat.example/v3/user/%s/bucket/tid";
    /** Default host list, answered with ISP details. */
    public static final String GET_BUCKET = "http://resolver.chat.example/v3/user/%s/bucket";
}
