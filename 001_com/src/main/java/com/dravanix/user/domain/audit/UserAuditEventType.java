/*
 * The audit event types about user accounts: created, changed, deleted, locked and unlocked
 * accounts, requested e-mail changes and password resets, and reset second factors. All of them
 * are stored under the USER domain.
 */
package com.dravanix.user.domain.audit;

import com.dravanix.audit.domain.model.AuditEventType;

public enum UserAuditEventType implements AuditEventType {
    ACCOUNT_CREATED,
    ACCOUNT_CHANGED,
    ACCOUNT_DELETED,
    ACCOUNT_LOCKED,
    ACCOUNT_UNLOCKED,
    EMAIL_CHANGE_REQUESTED,
    PASSWORD_RESET_REQUESTED,
    /** A password reset was requested once more than the rate limit allows. */
    PASSWORD_RESET_LIMIT_REACHED,
    TFA_RESET;

    @Override
    public String domain() {
        return "USER";
    }
}
