// Stand-in for the vendor account SDK class com.xiaomi.accountsdk.request.CipherException.
package com.xiaomi.accountsdk.request;

/**
 * A request or response could not be encrypted or decrypted with the session key.
 */
public class CipherException extends Exception {

    private static final long serialVersionUID = 1L;

    public CipherException(String message) {
        super(message);
    }

    public CipherException(String message, Throwable cause) {
        super(message, cause);
    }
}
