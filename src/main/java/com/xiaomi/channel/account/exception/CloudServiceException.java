package com.xiaomi.channel.account.exception;

/**
 * Base of the cloud service errors here; catching it catches both subclasses.
 */
public class CloudServiceException extends Exception {

    public CloudServiceException(String message){
        super(message);
    }
}
