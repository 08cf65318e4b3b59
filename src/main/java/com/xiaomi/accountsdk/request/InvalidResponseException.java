package com.xiaomi.accountsdk.request;

import com.xiaomi.accountsdk.account.exception.AccountException;

public class InvalidResponseException extends AccountException {

    private static final long serialVersionUID = 5544530065307643635L;

    /**
     * Marks the response as an HTML page or a 302 redirect.
     */
    public boolean isHtmlOr302 = false;

    /**
     * Only this constructor carries a server code; isHtmlOr302 stays false here.
     */
    public InvalidResponseException(int errorCode, String desc) {
        super(errorCode, desc);
    }

    public InvalidResponseException(String message, Throwable cause, boolean isHtmlOr302) {
        // Code -1 marks an error without a server code; the message is stored as codeDesc.
        super(-1, message, cause);
        this.isHtmlOr302 = isHtmlOr302;
    }

    public InvalidResponseException(String message) {
        this(message, null);
    }

    public InvalidResponseException(String message, Throwable cause) {
        this(message, cause, false);
    }
}
