package com.xiaomi.channel.account.exception;

/**
 * Not the accountsdk InvalidResponseException; this one has no code or cause.
 */
public class InvalidResponseException extends CloudServiceException {

    public InvalidResponseException(String message){
        super(message);
    }
}
