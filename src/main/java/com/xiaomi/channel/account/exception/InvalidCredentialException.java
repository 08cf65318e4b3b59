package com.xiaomi.channel.account.exception;

/**
 * A CloudServiceException subclass, so CloudServiceException handlers also catch this one.
 */
public class InvalidCredentialException extends CloudServiceException {

    public InvalidCredentialException(String message){
        super(message);
    }
}
