package com.xiaomi.accountsdk.account.exception;

public class AccountException extends Exception {
    public final int code;
    public final String codeDesc;

    public AccountException(int code, String codeDesc) {
        this(code, codeDesc, null);
    }

    public AccountException(int code, String codeDesc, Throwable throwable) {
        // With a non-null cause, getMessage returns the cause's text; codeDesc holds the
        // description separately.
        super(throwable);
        this.code = code;
        this.codeDesc = codeDesc;
    }

    public String toString() {
        // The output spans two lines: server code and description first, then class name and
        // message.
        return "server code: " + this.code + "; desc: " + this.codeDesc + "\n" + super.toString();
    }
}
