/*
 * Holds one login session for the process. The session is created by logging in with the pass
 * token of the account found for the "micloud" auth token type, and the class exposes its id, sid
 * and token. login logs in only when no session exists, while refreshSidToken tries again every
 * time and replaces the session on success. Until a login succeeds, the getters return "0" or
 * null.
 */
package com.xiaomi.systemdoctor.util;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.channel.account.LoginSession;
import com.xiaomi.channel.account.MLAccountHelper;
import com.xiaomi.channel.account.exception.AccessDeniedException;
import com.xiaomi.channel.account.exception.InvalidCredentialException;
import com.xiaomi.channel.account.exception.InvalidResponseException;

import java.io.IOException;

public class MiliaoAccountManager {
    private static MiliaoAccountManager mInstance = null;
    /**
     * Null until a login succeeds; a failed refresh leaves any earlier session in place.
     */
    private LoginSession mSession = null;

    public static MiliaoAccountManager getInstance() {
        if (mInstance == null) {
            mInstance = new MiliaoAccountManager();
        }
        return mInstance;
    }

    public boolean login(Context context) {
        if (mSession == null) {
            return refreshSidToken(context);
        }
        return true;
    }

    /**
     * Returns true only when an account and a non-empty pass token exist and loginUsingPassToken
     * returns without throwing. Each caught exception just prints its stack trace and yields
     * false.
     */
    public boolean refreshSidToken(Context context) {
        boolean result = false;
        try {
            Account account = Utils.getAccountByAuthToken(context, "micloud");
            if (account != null) {
                String userId = account.name;
                String passToken = Utils.getMiliaoPassToken(context);
                if (!TextUtils.isEmpty(passToken)) {
                    MLAccountHelper accountHelper = new MLAccountHelper(context);
                    mSession = accountHelper.loginUsingPassToken(userId, passToken);
                    result = true;
                }
            }
        } catch (InvalidResponseException e1) {
            e1.printStackTrace();
        } catch (InvalidCredentialException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        } catch (AccessDeniedException e1) {
            e1.printStackTrace();
        } catch (IllegalStateException e1) {
            e1.printStackTrace();
        }
        return result;
    }

    public String getUuid() {
        return mSession == null ? "0" : mSession.miid;
    }

    public String getSid() {
        return mSession == null ? null : mSession.sid;
    }

    public String getToken() {
        return mSession == null ? null : mSession.tokenV3;
    }
}
