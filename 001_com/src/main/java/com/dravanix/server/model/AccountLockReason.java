/*
 * Why the system locked or disabled an account. The constant's name is stored as the account's
 * lock reason and recorded in the lock audit; administrators may also store free text there.
 */
package com.dravanix.server.model;

public enum AccountLockReason {
    /** Too many failed logins. */
    BRUTE_FORCE,
    /** Too many wrong codes in the login account verification. */
    LOGIN_ACCOUNT_VERIFICATION
}
