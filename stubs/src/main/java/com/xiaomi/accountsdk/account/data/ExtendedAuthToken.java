// Stand-in for the vendor account SDK class com.xiaomi.accountsdk.account.data.ExtendedAuthToken:
// a service token in the form "authToken,security".
package com.xiaomi.accountsdk.account.data;

public class ExtendedAuthToken {
    public final String authToken;
    public String security;

    private ExtendedAuthToken(String authToken, String security) {
        this.authToken = authToken;
        this.security = security;
    }

    /** Splits at the first comma. Without one the whole text is the token and security stays null. */
    public static ExtendedAuthToken parse(String plain) {
        if (plain == null) {
            return new ExtendedAuthToken(null, null);
        }
        int comma = plain.indexOf(',');
        return comma < 0 ? new ExtendedAuthToken(plain, null)
                : new ExtendedAuthToken(plain.substring(0, comma), plain.substring(comma + 1));
    }
}
