package com.quadatro.quickee.exception;

/**
 * Base of the library's own failures; QuikeeExceptionMapper turns them into responses.
 */
public class QuickeeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public QuickeeException(String message) {
        super(message);
    }
}
