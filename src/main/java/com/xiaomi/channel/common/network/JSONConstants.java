/*
 * Shared string constants for keys and result codes in server JSON responses. HostManager reads
 * VAL_OK, RESPONSE_KEY_SUCCESS and KEY_R to accept a host list.
 */
package com.xiaomi.channel.common.network;

public class JSONConstants {

    /**
     * Compared case-insensitively in HostManager, so "OK" (RESPONSE_OK) also counts as success
     * there.
     */
    public static final String VAL_OK = "ok";

    /**
     * KEY_S has the same value as RESPONSE_KEY_SUCCESS, and KEY_R the same as
     * RESPONSE_KEY_RESPONSE, so either name reads the same field.
     */
    public static final String KEY_S = "S";
    public static final String KEY_R = "R";

    /**
     * The first five keys are never read in the code shown here.
     */
    public static final String KEY_RESULT = "result";
    public static final String KEY_CODE = "code";
    public static final String KEY_LIST = "list";
    public static final String KEY_DATA = "data";
    public static final String KEY_DESC = "description";

    /**
     * Error code returned by weibo sina
     */
    public static final String WEIBO_SERVICE_UNAVAILABLE = "1001";

    /**
     * Service codes are kept as strings, so they are compared as text and never parsed as numbers.
     */
    public static final String RESPONSE_CODE_TOO_MANY_ACCOUNT = "25004";

    /**
     * 二次绑定，已经绑定该手机号，状态码
     */
    public static final String RESPONSE_CODE_PHONE_BINDED = "25005";

    /**
     * 设置手机绑定环节，已经绑定 
     */
    public static final String RESPONSE_CODE_PHONE_EMAIL_BINDED = "binded";
    /**
     * A second value for the same already-bound case, so a check must test both this and "binded".
     */
    public static final String RESPONSE_CODE_PHONE_EMAIL_BINDED_2 = "25001";

    /**
     * 绑定微博时的状态码
     */
    public static final String RESPONSE_CODE_SNS_BINDED = "24005";

    /**
     * 未绑定账号状态码
     */
    public static final String RESPONSE_CODE_UNBINDED = "25003";

    /**
     * 当前未传密保
     */
    public static final String RESPONSE_CODE_NOT_SECRET = "25002";

    /**
     * 用户名或密码错误登陆失败
     */
    public static final String RESPONSE_CODE_WRONG_PASSWORD = "400";

    /**
     * 令牌错误
     */
    public static final String RESPONSE_CODE_TOKEN_ERROR = "401";

    /**
     * 版本过低
     */
    public static final String RESPONSE_CODE_UPGRADE_NEEDED = "402";

    /**
     * 成功
     */
    public static final String RESPONSE_OK = "OK";

    /**
     * 错误
     */
    public static final String RESPONSE_ERR = "Err";

    /**
     * 网络请求返回的响应结果的公共部分的key值<BR>
     * 如果返回的JSONObject中，这个key的val为“ok”，则说明网络访问成功.<BR>
     */
    public static final String RESPONSE_KEY_SUCCESS = "S";

    /**
     * 网络请求返回的结果的key值
     */
    public static final String RESPONSE_KEY_RESPONSE = "R";

    /**
     * Same value as KEY_CODE, so either name reads the same field.
     */
    public static final String RESPONSE_LOTTERY_CODE = "code";

    /**
     * 错误代码的描述的key
     */
    public static final String RESPONSE_MIDIAN_DESCRIPTION = "description";

    /**
     * 取值为空,用于代表empty("")
     */
    public static final String RESPONSE_MIDIAN_BLANK = "";

}
