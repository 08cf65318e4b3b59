// Stand-in for the messaging sign-in service's client com.xiaomi.channel.account.MLAccountHelper (sign-in is
// not rebuilt): it signs in against the device account that a run lays out.
package com.xiaomi.channel.account;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.channel.account.exception.AccessDeniedException;
import com.xiaomi.channel.account.exception.InvalidCredentialException;
import com.xiaomi.channel.account.exception.InvalidResponseException;

import java.io.IOException;

/**
 * Stand-in for the messaging sign-in service, which is not rebuilt. The device account (type
 * "com.xiaomi", named by the user id) holds what the service knows: its password is the pass token
 * the service accepts, and its user data "sid" and "token" are the session it hands out.
 */
public class MLAccountHelper {
    private static final String ACCOUNT_TYPE = "com.xiaomi";

    private final Context mContext;

    public MLAccountHelper(Context context) {
        mContext = context;
    }

    public LoginSession loginUsingPassToken(String userId, String passToken) throws IOException,
            AccessDeniedException, InvalidResponseException, InvalidCredentialException {
        AccountManager am = AccountManager.get(mContext);
        Account account = null;
        for (Account one : am.getAccountsByType(ACCOUNT_TYPE)) {
            if (one.name.equals(userId)) {
                account = one;
            }
        }
        if (account == null) {
            throw new AccessDeniedException("no account " + userId);
        }
        if (TextUtils.isEmpty(passToken) || !passToken.equals(am.getPassword(account))) {
            throw new InvalidCredentialException("pass token refused for " + userId);
        }
        String sid = am.getUserData(account, "sid");
        String token = am.getUserData(account, "token");
        if (TextUtils.isEmpty(sid) || TextUtils.isEmpty(token)) {
            throw new InvalidResponseException("no session for " + userId);
        }
        return new LoginSession(userId, sid, passToken, null, token, null, null,
                String.valueOf(System.currentTimeMillis()));
    }
}
