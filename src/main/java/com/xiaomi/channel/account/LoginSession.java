package com.xiaomi.channel.account;

/**
 * 用户的登陆session
 */
public class LoginSession {
    /**
     * 小米id
     */
    public String miid;

    public String sid;

    /**
     * passport的token
     */
    public String passToken;

    public String serviceToken;

    /**
     * 登录3.0的token
     */
    public String tokenV3;

    public String security;

    /**
     * 用户昵称
     */
    public String nickName;

    public long timeOffSet = 0L;

    public LoginSession(String miid, String sid, String passToken, String serviceToken, String tokenV3, String
            security, String nick, String utcTime) {
        this.miid = miid;
        this.sid = sid;
        this.passToken = passToken;
        this.serviceToken = serviceToken;
        this.tokenV3 = tokenV3;
        this.security = security;
        this.nickName = nick;
        this.timeOffSet = calculateTimeOffset(utcTime);
    }

    /**
     * Offset is local clock minus server UTC millis, positive when the local clock is ahead.
     * Example: local 1000500, server 1000000 gives 500.
     */
    public static long calculateTimeOffset(String utcTime) {
        long timeOffset = 0L;
        try {
            // Null or non-numeric input throws NumberFormatException, caught below, so the offset
            // stays 0.
            long utcMillis = Long.parseLong(utcTime);
            timeOffset = System.currentTimeMillis() - utcMillis;
        } catch (NumberFormatException ex) {
            // unparsable time: keep an offset of 0
        }
        return timeOffset;
    }
}
