package com.xiaomi.channel.account.exception;

/**
 * A checked exception that carries only a message, with no code or cause.
 */
public class AccessDeniedException extends Exception {

    public AccessDeniedException(String message){
        super(message);
    }
}
