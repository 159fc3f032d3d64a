package com.quadatro.quickee.exception.identity;

/**
 * Not a QuickeeException: DefaultExceptionMapper maps it itself.
 */
public class AuthException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
