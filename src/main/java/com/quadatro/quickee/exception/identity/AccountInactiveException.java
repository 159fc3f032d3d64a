/*
 * Unchecked QuickeeException for an inactive account, carrying only its message and no other
 * state.
 */
package com.quadatro.quickee.exception.identity;

import com.quadatro.quickee.exception.QuickeeException;

public class AccountInactiveException extends QuickeeException {

    private static final long serialVersionUID = 1L;

    public AccountInactiveException(String message) {
        super(message);
    }
}
