/*
 * Column keys of the audit records about user accounts: the affected account, its groups, state
 * and origin when it is created, and the mode, reason and end of its locks and unlocks.
 */
package com.dravanix.user.domain.audit;

import com.dravanix.audit.domain.model.AuditColumn;

public enum UserAuditColumn implements AuditColumn {
    /** The e-mail of the account the event is about. */
    AFFECTED_ACCOUNT,
    /** Whether the address of a password-reset request belongs to an account. */
    KNOWN_ACCOUNT,
    /** The names of the groups a new account was put in. */
    GROUPS_ASSIGNED,
    /** Whether the account is enabled. */
    ACTIVE_ACCOUNT,
    /** LOCAL, LDAP or SAML. */
    AUTHENTICATION_SOURCE,
    /** Whether the account was created by the system rather than by its owner or an administrator. */
    AUTOMATICALLY_GENERATED,
    /** The AccountCreationSource of a new account. */
    CREATION_SOURCE,
    /** The LockMode of a lock. */
    LOCK_MODE,
    /** The AccountLockReason of a lock. */
    LOCK_REASON,
    /** When a lock ends. */
    LOCKED_UNTIL,
    /** The UnlockReason of an unlock. */
    UNLOCK_REASON,
    /** The second-factor method that was reset. */
    TFA_METHOD
}
