/*
 * A temporary lock of an account after too many failed logins or verifications: until when it
 * holds (User.LOCK_WITHOUT_EXPIRY, i.e. Long.MAX_VALUE epoch milliseconds, for a lock without end)
 * and whether resetting the password lifts it.
 */
package com.dravanix.server.manager.user;

import com.dravanix.server.model.User;

import java.time.Instant;

public record TemporaryLock(Instant lockedUntil, boolean liftableByPasswordReset) {

    /**
     * Whether the lock ends by itself, at lockedUntil.
     */
    public boolean expires() {
        return lockedUntil != null && lockedUntil.toEpochMilli() != User.LOCK_WITHOUT_EXPIRY;
    }
}
