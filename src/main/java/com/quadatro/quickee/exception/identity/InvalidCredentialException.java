/*
 * Unchecked QuickeeException for an invalid credential, carrying only its message and no other
 * state.
 */
package com.quadatro.quickee.exception.identity;

import com.quadatro.quickee.exception.QuickeeException;

public class InvalidCredentialException extends QuickeeException {

    private static final long serialVersionUID = 1L;

    public InvalidCredentialException(String message) {
        super(message);
    }
}
