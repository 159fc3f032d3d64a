package com.quadatro.quickee.exception.identity;

/**
 * Not a QuickeeException: DefaultExceptionMapper maps it itself.
 */
public class UnauthorizedUserException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedUserException(String message) {
        super(message);
    }
}
