/*
 * Gets service credentials for the system account type. getServiceToken hands the lookup to Utils,
 * and getAccountCookie pairs the account name with the first part of that token as a cookie map.
 */
package com.xiaomi.systemdoctor.util;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Service tokens and cookies of the system account (type "com.xiaomi").
 */
public class AccountUtil {
    /**
     * Account type passed to every Utils lookup in this class.
     */
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    private AccountUtil() {
    }

    /**
     * The account manager's auth token for the service id, "authToken,security"; "" without an
     * account or token. Blocks, so it must not run on the main thread.
     */
    public static String getServiceToken(Context context, String sid) {
        return Utils.getServiceToken(context, ACCOUNT_TYPE, sid);
    }

    /**
     * userId and serviceToken cookies for the service id, or null without an account or token.
     * The cookie carries only the token part, not the security.
     */
    public static Map<String, String> getAccountCookie(String sid, Context context) {
        Account account = Utils.getAccount(context, ACCOUNT_TYPE);
        // The token is requested even when no account was found, so this blocks like
        // getServiceToken and must stay off the main thread.
        String token = getServiceToken(context, sid);
        // Both the account and the token must be present; otherwise the result is null, never a
        // partial map.
        if (account == null || TextUtils.isEmpty(token)) {
            return null;
        }
        // Splits at the first comma: "abc,xyz" gives the serviceToken "abc". A token without a
        // comma is used whole.
        int comma = token.indexOf(',');
        Map<String, String> cookies = new HashMap<String, String>();
        cookies.put("userId", account.name);
        cookies.put("serviceToken", comma < 0 ? token : token.substring(0, comma));
        return cookies;
    }
}
