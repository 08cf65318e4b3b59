// Stand-in for the vendor account SDK class com.xiaomi.accountsdk.request.RequestSecureRequest: encrypts
// each request parameter value with the session's coder, written from its callers.
package com.xiaomi.accountsdk.request;

import com.xiaomi.accountsdk.utils.CryptCoder;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Secure requests: parameter values travel encrypted with the session security key.
 */
public class RequestSecureRequest {

    /**
     * Returns a copy of params, in the same order, with every non-null value encrypted by coder.
     * A null map gives null.
     */
    public static Map<String, String> encryptParams(String httpMethod, String url,
            Map<String, String> params, String security, CryptCoder coder) throws CipherException {
        if (params == null) {
            return null;
        }
        if (coder == null) {
            throw new CipherException("no coder for " + httpMethod + " " + url);
        }
        Map<String, String> encrypted = new LinkedHashMap<String, String>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            encrypted.put(e.getKey(), e.getValue() == null ? null : coder.encrypt(e.getValue()));
        }
        return encrypted;
    }
}
