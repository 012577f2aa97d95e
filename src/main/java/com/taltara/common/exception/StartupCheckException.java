package com.taltara.common.exception;

/**
 * Thrown when a startup check fails.
 */
public class StartupCheckException extends RuntimeException {

    public StartupCheckException(String message) {
        super(message);
    }

    public StartupCheckException(String message, Throwable cause) {
        super(message, cause);
    }

}
