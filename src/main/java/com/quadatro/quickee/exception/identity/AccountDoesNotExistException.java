/*
 * Unchecked QuickeeException for an account that does not exist, carrying only its message.
 */
package com.quadatro.quickee.exception.identity;

import com.quadatro.quickee.exception.QuickeeException;

public class AccountDoesNotExistException extends QuickeeException {

    private static final long serialVersionUID = 1L;

    public AccountDoesNotExistException(String message) {
        super(message);
    }
}
