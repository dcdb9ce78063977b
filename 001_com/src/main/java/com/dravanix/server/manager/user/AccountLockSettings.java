/*
 * The configured temporary account lock: whether failed logins and failed account verifications
 * lock an account for a while (dravanix.bruteforce.lock.temporary) instead of disabling it, how
 * long such a lock lasts, and whether it lasts until the owner resets the password. Values are read
 * from the configuration at each call, so a changed setting applies to the next lock.
 */
package com.dravanix.server.manager.user;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.model.User;
import com.dravanix.util.DateTimeUtil;

import java.text.ParseException;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Log4j2
public class AccountLockSettings {

    static final String TEMPORARY_LOCK_ENABLED = "dravanix.bruteforce.lock.temporary";
    static final String LOCK_DURATION = "dravanix.bruteforce.lock.temporary.duration";
    static final String LOCK_UNTIL_PASSWORD_RESET = "dravanix.bruteforce.lock.temporary.until.password.reset";

    /**
     * Fifteen minutes, used when the configured duration is missing, not a number or not positive.
     */
    static final long DEFAULT_LOCK_DURATION_MILLIS = 900_000L;

    private final LoadConfigService loadConfigService;
    private final PasswordResetEligibility passwordResetEligibility;

    public boolean isTemporaryLockEnabled() {
        return loadConfigService.loadValueBooleanPrimitive(TEMPORARY_LOCK_ENABLED);
    }

    /**
     * The duration every lock lasts, or empty when locks last until the password is reset.
     */
    public Optional<Duration> fixedLockDuration() {
        if (isLockUntilPasswordReset()) {
            return Optional.empty();
        }
        return Optional.of(lockDuration());
    }

    /**
     * The lock for the user if it were locked at the given moment. A user who can reset the
     * password may lift the lock by a reset; with locks until reset configured, such a user's lock
     * has no end (User.LOCK_WITHOUT_EXPIRY). Everyone else, e.g. an LDAP user, gets a lock of the
     * configured duration, since a reset could not lift it.
     */
    public TemporaryLock temporaryLockFor(IUser user, Instant now) {
        boolean liftableByPasswordReset = passwordResetEligibility.isPasswordResetPossible(user);
        if (liftableByPasswordReset && isLockUntilPasswordReset()) {
            return new TemporaryLock(Instant.ofEpochMilli(User.LOCK_WITHOUT_EXPIRY), true);
        }
        return new TemporaryLock(now.plus(lockDuration()), liftableByPasswordReset);
    }

    private boolean isLockUntilPasswordReset() {
        return loadConfigService.loadValueBooleanPrimitive(LOCK_UNTIL_PASSWORD_RESET);
    }

    private Duration lockDuration() {
        String configured = loadConfigService.loadValueString(LOCK_DURATION);
        long millis = DEFAULT_LOCK_DURATION_MILLIS;
        try {
            millis = DateTimeUtil.stringToMillis(configured);
        } catch (ParseException | IllegalArgumentException e) {
            log.warn("Unable to parse value '{}' of config key '{}', falling back to {} ms", configured, LOCK_DURATION, millis);
        }
        if (millis <= 0) {
            log.warn("Lock duration {} ms of config key '{}' is not positive, falling back to {} ms", millis, LOCK_DURATION,
                    DEFAULT_LOCK_DURATION_MILLIS);
            millis = DEFAULT_LOCK_DURATION_MILLIS;
        }
        return Duration.ofMillis(millis);
    }
}
