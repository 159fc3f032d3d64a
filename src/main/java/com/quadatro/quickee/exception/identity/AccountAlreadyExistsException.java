/*
 * Unchecked QuickeeException for an account that already exists, carrying only its message.
 */
package com.quadatro.quickee.exception.identity;

import com.quadatro.quickee.exception.QuickeeException;

public class AccountAlreadyExistsException extends QuickeeException {

    private static final long serialVersionUID = 1L;

    public AccountAlreadyExistsException(String message) {
        super(message);
    }
}
