/*
 * Ends a login because the account is locked; the login audit records it as ACCOUNT_LOCKED.
 */
package com.dravanix.server.authentication.exception.aborting;

public class AccountLockedAuthenticationException extends LoginAbortingAuthenticationException {

    public AccountLockedAuthenticationException(final String message) {
        super(message);
    }
}
