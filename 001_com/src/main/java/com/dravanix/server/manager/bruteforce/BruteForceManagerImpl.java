/*
 * Counts failed logins per key in a shared map and, once a counter passes the configured maximum
 * while protection is on, locks or disables the account inside a transaction, then notifies the
 * admin and the user. A known account is counted under its UUID and an unknown identifier under an
 * "unknown:" key; a separate "answered:" counter serves registerAnsweredFailure. A successful
 * login removes every key tied to the identifier and reports the largest removed count.
 * Configuration values are looked up through LoadConfigService at each use. Metrics are recorded
 * at each step, and when a transaction is active some are deferred to its completion callbacks.
 */
package com.dravanix.server.manager.bruteforce;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAdminAboutBruteForceAttackService;
import com.dravanix.notification.domain.notification.application.NotifyUserAboutBruteForceAttackService;
import com.dravanix.server.authentication.AuthenticationIdentifierPolicy;
import com.dravanix.server.info.AuthenticationFailureInfo;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.user.AccountLockSettings;
import com.dravanix.server.manager.user.AuditAccountLock;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.manager.user.LockMode;
import com.dravanix.server.manager.user.TemporaryLock;
import com.dravanix.server.model.AccountLockReason;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.LogMaskingUtil;
import com.hazelcast.map.IMap;
import com.hazelcast.map.listener.EntryExpiredListener;

import io.micrometer.core.instrument.Timer;

import jakarta.annotation.PostConstruct;

import java.time.Instant;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Bruteforce protection handling.
 */
@Log4j2
@Component("bruteForceManager")
@RequiredArgsConstructor
public class BruteForceManagerImpl implements IBruteForceManager {

    /**
     * Prefix for identifiers that match no account, so their keys cannot collide with account UUID
     * keys.
     */
    private static final String UNKNOWN_IDENTIFIER_KEY_PREFIX = "unknown:";
    /**
     * Prefix of the answer counter; answerKeyOf also trims and lowercases, so " Bob " and "bob"
     * share one counter.
     */
    private static final String ANSWER_KEY_PREFIX = "answered:";
    /**
     * Log text stored with each answered failure, since those calls carry no log info of their
     * own.
     */
    private static final String ANSWER_COUNTER_LOG_INFO = "answered login failure";

    private final NotifyUserAboutBruteForceAttackService notifyUserAboutBruteForceAttackService;

    private final NotifyAdminAboutBruteForceAttackService notifyAdminAboutBruteForceAttackService;

    private final IUserManager userManager;

    private final LoadConfigService loadConfigService;

    private final IUserRepository userRepository;

    private final BruteForceMetrics bruteForceMetrics;

    private final AccountLockSettings accountLockSettings;

    private final IProcessManager processManager;

    private final TransactionTemplate transactionTemplate;

    private final AuditAccountLock auditAccountLock;

    /**
     * Keys are an account UUID, "unknown:" plus the raw identifier, or "answered:" plus the
     * normalized identifier. Every read-modify-write is done inside compute, computeIfPresent or
     * remove, so each change is a single map operation on one key.
     */
    private final Map<String, AuthenticationFailureInfo> failures;

    @PostConstruct
    private void registerActiveIdentifiersGauge() {
        // Registers a gauge over the map so the number of tracked keys is observable.
        bruteForceMetrics.monitorActiveIdentifiers(failures);
    }

    @PostConstruct
    void registerStaleEntryExpiryMetric() {
        // Only a Hazelcast IMap has entry expiry; a local entry listener fires for entries owned
        // by this member, so each expired counter is counted once as a "stale" reset.
        if (failures instanceof IMap<?, ?> map) {
            map.addLocalEntryListener((EntryExpiredListener<Object, Object>) event -> bruteForceMetrics.recordReset("stale", 1));
        }
    }

    @Override
    public boolean registerAnsweredFailure(final String authIdentifier) {
        // Blank and over-long identifiers are not counted and never report the maximum as
        // exceeded.
        if (StringUtils.isBlank(authIdentifier) || AuthenticationIdentifierPolicy.isTooLong(authIdentifier)) {
            return false;
        }
        final int maxAuthFailures = getMaxAuthFailures();
        final long answerOutlivedBefore = answerOutlivedBefore();
        // A chain that is already past the maximum and whose latest failure is older than the
        // fixed lock duration starts over. Example: maximum 3, lock 15 minutes, entry at 4
        // attempts last failed 20 minutes ago, so a new info is created and this call leaves it at
        // 1 attempt.
        final var info = failures.compute(answerKeyOf(authIdentifier), (key, existing) -> {
            final boolean exceeded = existing != null
                    && existing.getFailedAttempts() > maxAuthFailures
                    && existing.getTimeOfLatestAuthFailure() < answerOutlivedBefore;
            final var updated = existing == null || exceeded
                    ? new AuthenticationFailureInfo(authIdentifier) : existing;
            // The cap passed is one above the maximum, the first count isPastMaximum treats as
            // exceeded.
            updated.registerFailedAttempt(ANSWER_COUNTER_LOG_INFO, maxAuthFailures + 1);
            return updated;
        });
        // The counter is updated even with protection off; only the verdict depends on the flag.
        // Example: maximum 3, the fourth answered failure returns true.
        return isBruteForceProtectionEnabled() && isPastMaximum(info);
    }

    /**
     * {@code Long.MIN_VALUE} makes the stale-chain check a no-op. Only a configured fixed
     * temporary lock gives the answer counter a time horizon.
     */
    private long answerOutlivedBefore() {
        // Long.MIN_VALUE: no timestamp is older, so the exceeded branch above is never taken and
        // the counter only drops by removal or expiry.
        if (!accountLockSettings.isTemporaryLockEnabled()) {
            return Long.MIN_VALUE;
        }
        return accountLockSettings.fixedLockDuration()
                .map(duration -> System.currentTimeMillis() - duration.toMillis())
                .orElse(Long.MIN_VALUE);
    }

    private boolean isPastMaximum(@Nullable final AuthenticationFailureInfo info) {
        // Strictly greater: with a maximum of 5 the sixth failure is the first past it; a null
        // info is never past it.
        return info != null && info.getFailedAttempts() > getMaxAuthFailures();
    }

    private int getMaxAuthFailures() {
        return loadConfigService.loadValueIntPrimitive("dravanix.bruteforce.max.auth.failures");
    }

    private boolean isDeactivationEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.bruteforce.lock.account");
    }

    private boolean isBruteForceProtectionEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.bruteforce.protection.enabled");
    }

    private void doBruteForceProtection(final AuthenticationFailureInfo failureInfo, @Nullable final IUser user,
                                        final String authIdentifier) {
        // Runs inside the transaction opened by registerAuthenticationFailure. Steps: start the
        // timer, record the trigger, hook the transaction, lock, log, notify admin, notify user,
        // count the lock action. Any RuntimeException propagates so the template rolls back and
        // the caller restores the counter.
        final Timer.Sample sample = bruteForceMetrics.startProtectionTimer();
        bruteForceMetrics.recordProtectionTriggered(failureInfo.getFailedAttempts());
        // Registered before the lock so the completion hook still reports a rollback when locking
        // or a notification throws.
        final boolean observeProtectionTransaction = observeProtectionTransaction();
        try {
            final ProtectionLockAttempt attempt = applyAccountLock(user);

            log.info("activated bruteforce protection for: {} due to many failed login request. [ failed attempts : {} ]",
                    LogMaskingUtil.anonymizeEmail(authIdentifier),
                    failureInfo.getFailedAttempts());

            notifyAdminAboutProtection(failureInfo, authIdentifier, attempt.accountLocked(),
                    attempt.temporaryLock());
            notifyUserAboutProtection(failureInfo, authIdentifier, attempt.accountLocked(),
                    attempt.temporaryLock(), attempt.unlockToken());
            // Last step, so a lock action is only counted after both notifications went out
            // without an exception.
            recordSuccessfulProtection(attempt.lockAction(), observeProtectionTransaction);
        } catch (final RuntimeException e) {
            // With a transaction the afterCompletion hook reports "rolled_back"; without one the
            // error is recorded here instead.
            if (!observeProtectionTransaction) {
                bruteForceMetrics.recordProtectionCompletion("error_without_transaction");
            }
            throw e;
        } finally {
            bruteForceMetrics.stopProtectionTimer(sample);
        }
    }

    /**
     * Applies the configured lock alternative for the exhausted identifier and names the outcome
     * for the applied-action metric.
     *
     * <p>System-managed and SAML accounts are not locked; the admin is still notified that the
     * threshold was reached.
     */
    private ProtectionLockAttempt applyAccountLock(@Nullable final IUser user) {
        // Neither lock alternative configured: no lock, but notifications still go out with
        // accountLocked false.
        if (!isDeactivationEnabled() && !accountLockSettings.isTemporaryLockEnabled()) {
            return ProtectionLockAttempt.skipped("locking_disabled");
        }
        if (user != null && user.isSystemManagedUser()) {
            log.warn("Bruteforce threshold reached for system-managed user [{}]; skipping account lock and only notifying the admin.",
                    user.getUuid());
            return ProtectionLockAttempt.skipped("skipped_system_managed");
        }
        if (user != null && user.isSamlUser()) {
            log.warn("Bruteforce threshold reached for SAML user [{}]; skipping account lock.", user.getUuid());
            return ProtectionLockAttempt.skipped("skipped_saml");
        }
        // A temporary lock takes precedence over disabling when both are enabled; an unknown
        // identifier gets no lock and the label "unknown_user".
        if (accountLockSettings.isTemporaryLockEnabled()) {
            final TemporaryLockAttempt attempt = user == null
                    ? TemporaryLockAttempt.skipped("unknown_user")
                    : lockTemporarily(user);
            return new ProtectionLockAttempt(false, attempt.lock(), attempt.lockAction(),
                    attempt.unlockToken());
        }
        // Reached only with deactivation on and temporary locks off; user may be null here, and
        // lockOutcomeOf labels a false result "unknown_user" for null and "super_admin_exempt"
        // otherwise.
        final boolean disableAccount = userManager.disableAccount(user);
        if (disableAccount) {
            // The audit entry is written only when disabling succeeded.
            auditAccountLock.locked(user, AccountLockReason.BRUTE_FORCE, LockMode.ACCOUNT_DISABLED, null);
        }
        return new ProtectionLockAttempt(disableAccount, null,
                lockOutcomeOf(user, disableAccount), null);
    }

    private boolean observeProtectionTransaction() {
        // Both checks are needed: registerSynchronization may only be called while synchronization
        // is active. The returned flag tells callers whether completion metrics come from the hook
        // or must be recorded directly.
        final boolean transactionActive = TransactionSynchronizationManager.isActualTransactionActive()
                && TransactionSynchronizationManager.isSynchronizationActive();
        if (transactionActive) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCompletion(final int status) {
                    // Maps the Spring completion status to a metric label; any status besides
                    // commit and rollback becomes "unknown".
                    final String statusName = switch (status) {
                        case TransactionSynchronization.STATUS_COMMITTED -> "committed";
                        case TransactionSynchronization.STATUS_ROLLED_BACK -> "rolled_back";
                        default -> "unknown";
                    };
                    bruteForceMetrics.recordProtectionCompletion(statusName);
                }
            });
        }
        return transactionActive;
    }

    private void notifyAdminAboutProtection(final AuthenticationFailureInfo failureInfo,
                                            final String authIdentifier,
                                            final boolean accountLocked,
                                            @Nullable final TemporaryLock temporaryLock) {
        boolean sent;
        try {
            // A temporary lock selects the temporary-lock message; otherwise the general message
            // carries whether the account was disabled.
            if (temporaryLock != null) {
                sent = notifyAdminAboutBruteForceAttackService.notifyAdminAboutTemporaryLock(
                        authIdentifier, temporaryLock, failureInfo.getLogInfos(),
                        failureInfo.getTimeOfFirstAuthFailure(), failureInfo.getFailedAttempts());
            } else {
                sent = notifyAdminAboutBruteForceAttackService.notifyAdminAboutBruteForceAttack(
                        authIdentifier, accountLocked,
                        failureInfo.getLogInfos(), failureInfo.getTimeOfFirstAuthFailure(),
                        failureInfo.getFailedAttempts());
            }
            // The admin service reports whether it sent anything; false is recorded as "skipped",
            // not as a failure.
            bruteForceMetrics.recordNotification("admin",
                    sent ? "success" : "skipped");
        } catch (final RuntimeException e) {
            bruteForceMetrics.recordNotification("admin",
                    "error");
            // Rethrown, so a failing admin notification also prevents the user notification and
            // fails the protection.
            throw e;
        }
    }

    private void notifyUserAboutProtection(final AuthenticationFailureInfo failureInfo,
                                           final String authIdentifier,
                                           final boolean accountLocked,
                                           @Nullable final TemporaryLock temporaryLock,
                                           @Nullable final String unlockToken) {
        try {
            if (temporaryLock != null) {
                // Only the temporary-lock form carries the unlock token, which is null unless an
                // LDAP ticket was created.
                notifyUserAboutBruteForceAttackService.notifyUserAboutTemporaryLock(authIdentifier,
                        temporaryLock, unlockToken, failureInfo.getLogInfos(),
                        failureInfo.getTimeOfFirstAuthFailure(), failureInfo.getFailedAttempts());
            } else {
                notifyUserAboutBruteForceAttackService.notifyUserAboutBruteForceAttack(authIdentifier,
                        accountLocked, failureInfo.getLogInfos(),
                        failureInfo.getTimeOfFirstAuthFailure(), failureInfo.getFailedAttempts());
            }
            // The user services return nothing, so any call that does not throw counts as
            // "success".
            bruteForceMetrics.recordNotification("user",
                    "success");
        } catch (final RuntimeException e) {
            bruteForceMetrics.recordNotification("user",
                    "error");
            throw e;
        }
    }

    private void recordSuccessfulProtection(final String lockAction, final boolean transactionObserved) {
        if (transactionObserved) {
            // With a transaction the lock action is counted only after commit, so rolled-back
            // locks never show up; the completion label comes from the hook registered earlier.
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
                @Override
                public void afterCommit() {
                    bruteForceMetrics.recordLockAction(lockAction);
                }
            });
        } else {
            // Without a transaction both metrics are recorded at once, as there is no commit to
            // wait for.
            bruteForceMetrics.recordLockAction(lockAction);
            bruteForceMetrics.recordProtectionCompletion("completed_without_transaction");
        }
    }

    @Override
    public List<AuthenticationFailureInfo> getCurrentAuthenticationFailures() {
        // Immutable snapshot: later registrations and removals do not show up in the returned
        // list.
        return List.copyOf(failures.values());
    }

    @Override
    public void registerAuthenticationFailure(final String authIdentifier, final String logInfo) {
        // Over-long identifiers are ignored entirely, neither counted nor protected against.
        if (AuthenticationIdentifierPolicy.isTooLong(authIdentifier)) {
            return;
        }
        final int maxAuthFailures = getMaxAuthFailures();
        final boolean bruteForceProtectionEnabled = isBruteForceProtectionEnabled();
        final AtomicReference<AuthenticationFailureInfo> reference = new AtomicReference<>();
        // One-element arrays carry results out of the compute lambda, which may only capture
        // effectively final locals.
        final int[] failedAttempts = new int[1];
        final int[] protectionMark = new int[1];
        final int[] attemptsAtProtection = new int[1];
        final long[] protectionGeneration = new long[1];
        final boolean[] trackingStarted = new boolean[1];
        // -1 means the threshold was not first crossed in this call.
        final long[] thresholdCrossingMillis = {-1};

        // A known account is counted on its UUID; an unknown identifier is counted under its own
        // prefixed key.
        @Nullable final IUser account = findAccount(authIdentifier);
        // The account is looked up once before counting; the same reference is reloaded later for
        // locking.
        final String counterKey = counterKeyOf(account, authIdentifier);

        failures.compute(counterKey, (key, existing) -> {
            // Recorded so that a tracking-start metric fires only for the call that created the
            // entry.
            trackingStarted[0] = existing == null;
            final AuthenticationFailureInfo info = existing != null
                    ? existing : new AuthenticationFailureInfo(authIdentifier);
            final int registeredFailedAttempts = info.registerFailedAttempt(logInfo, maxAuthFailures + 1);
            failedAttempts[0] = registeredFailedAttempts;
            if (info.recordFirstThresholdCrossing(maxAuthFailures)) {
                // Time from first to latest failure of the chain, clamped at zero so a clock step
                // backwards cannot give a negative value.
                thresholdCrossingMillis[0] = Math.max(0L,
                        info.getTimeOfLatestAuthFailure() - info.getTimeOfFirstAuthFailure());
            }
            // When protection is due, the mark, attempt count and generation are captured so a
            // failed protection can be rolled back; the protection itself runs outside compute,
            // keeping database work and notifications out of the map operation.
            if (bruteForceProtectionEnabled && info.isProtectionDue(maxAuthFailures)) {
                protectionMark[0] = info.markProtectionTriggered();
                attemptsAtProtection[0] = registeredFailedAttempts;
                protectionGeneration[0] = info.getGeneration();
                reference.set(info);
            }
            return info;
        });
        // Counting metrics are recorded after compute returns, so the lambda does no extra work if
        // the map re-runs it.
        bruteForceMetrics.recordFailureRegistered();
        if (trackingStarted[0]) {
            bruteForceMetrics.recordTrackingStarted();
        }
        if (thresholdCrossingMillis[0] >= 0) {
            bruteForceMetrics.recordThresholdCrossing(thresholdCrossingMillis[0]);
        }
        if (bruteForceProtectionEnabled) {
            log.info("Registering an authentication failure for '{}' ({}). Failure attempts: {}/{} in bruteforce handling.",
                    LogMaskingUtil.anonymizeEmail(authIdentifier), logInfo, failedAttempts[0], maxAuthFailures);
        }

        // Non-null only when this call marked protection as due.
        final AuthenticationFailureInfo info = reference.get();
        if (info != null) {
            try {
                transactionTemplate.executeWithoutResult(status ->
                        doBruteForceProtection(info, currentStateOf(account), authIdentifier));
            } catch (final RuntimeException e) {
                // Restores the entry with the values captured at marking so the failed protection
                // does not count as done; computeIfPresent does nothing if the entry was removed
                // meanwhile, for example by a success. The exception then reaches the caller.
                failures.computeIfPresent(counterKey, (key, existing) -> {
                    existing.restoreProtectionBaseline(protectionGeneration[0], attemptsAtProtection[0],
                            protectionMark[0]);
                    return existing;
                });
                throw e;
            }
        }
    }

    private static String answerKeyOf(final String authIdentifier) {
        return ANSWER_KEY_PREFIX + authIdentifier.trim().toLowerCase(Locale.ROOT);
    }

    private static String counterKeyOf(@Nullable final IUser account, final String authIdentifier) {
        // Unlike answer keys, unknown-identifier keys are not normalized, so "Bob" and "bob" are
        // counted apart.
        return account != null ? account.getUuid() : UNKNOWN_IDENTIFIER_KEY_PREFIX + authIdentifier;
    }

    private @Nullable IUser findAccount(final String authIdentifier) {
        final var user = userRepository.findByUsername(authIdentifier);
        // Username first; the address lookup runs only when no user has that name.
        return user != null ? user : userRepository.findByAddress(authIdentifier);
    }

    /** Reloads the persisted account; {@code null} if none. */
    private @Nullable IUser currentStateOf(@Nullable final IUser account) {
        // Null in, null out; also null when the account no longer exists.
        return account == null ? null : userRepository.findByUuid(account.getUuid());
    }

    /**
     * Only LDAP accounts get an unlock ticket, and only when the lock cannot be lifted by a
     * password reset.
     */
    private @Nullable String unlockTokenFor(final IUser user, final TemporaryLock lock) {
        // No ticket when a password reset lifts the lock; otherwise only LDAP users get one, valid
        // up to the lock's end in epoch milliseconds.
        if (lock.liftableByPasswordReset()) {
            return null;
        }
        if (!user.isLdapUser()) {
            return null;
        }
        return processManager.createAccountUnlockTicket(user, lock.lockedUntil().toEpochMilli()).getUuid();
    }

    private TemporaryLockAttempt lockTemporarily(final IUser user) {
        // The lock end is computed from the settings at the moment protection runs.
        final var lock = accountLockSettings.temporaryLockFor(user, Instant.now());
        // A false result from lockAccount gives "skipped_root" with no lock and no token, so
        // notifications use the general form.
        if (userManager.lockAccount(user, lock.lockedUntil(), AccountLockReason.BRUTE_FORCE.name())) {
            return new TemporaryLockAttempt(lock, "locked_temporarily", unlockTokenFor(user, lock));
        }
        return TemporaryLockAttempt.skipped("skipped_root");
    }

    private String lockOutcomeOf(final IUser user, final boolean accountLocked) {
        if (accountLocked) {
            return "locked";
        }
        // Reached only when nothing was locked: a null user means the identifier matched no
        // account.
        return user == null
                ? "unknown_user"
                : "super_admin_exempt";
    }

    @Override
    public void registerAuthenticationSuccess(final String authIdentifier, @Nullable final String userUuid) {
        log.debug("Registering a successful authentication for '{}'", LogMaskingUtil.anonymizeEmail(authIdentifier));
        // Drop every chain this success belongs to: the account (by UUID), the unknown-identifier
        // key and any recorded answer failure for the name. The record with the most failed
        // attempts is reported.
        final Set<String> keys = new LinkedHashSet<>();
        if (userUuid != null) {
            keys.add(userUuid);
        }
        // Looked up again so a chain counted under the account's UUID is found even when the
        // caller passes no userUuid.
        keys.add(counterKeyOf(findAccount(authIdentifier), authIdentifier));
        // Added even when an account exists, clearing a chain that was counted while the
        // identifier matched no account.
        keys.add(UNKNOWN_IDENTIFIER_KEY_PREFIX + authIdentifier);
        keys.add(answerKeyOf(authIdentifier));
        AuthenticationFailureInfo info = null;
        for (final String key : keys) {
            // Every key is removed, but only the largest count is reported. Example: UUID entry
            // with 4 and answered entry with 7 report 7 failures before success.
            final var removed = failures.remove(key);
            if (removed != null && (info == null
                    || removed.getFailedAttempts() > info.getFailedAttempts())) {
                info = removed;
            }
        }
        if (info != null) {
            // One reset is recorded per success, however many keys were removed.
            bruteForceMetrics.recordReset("success", 1);
            final int failuresBeforeSuccess = info.getFailedAttempts();
            bruteForceMetrics.recordFailuresBeforeSuccess(failuresBeforeSuccess);
            // A success after the maximum was exceeded hints at a recovered brute-force attack.
            if (failuresBeforeSuccess > getMaxAuthFailures()) {
                bruteForceMetrics.recordRecoveredSuccess();
                // Delay from the last failure of the reported chain to this success, in
                // milliseconds.
                bruteForceMetrics.recordRecoveryDelay(System.currentTimeMillis() - info.getTimeOfLatestAuthFailure());
                log.warn("Successful login for [{}] ({}) after {} preceding failed attempts (possible brute-force recovery)",
                        LogMaskingUtil.anonymizeEmail(authIdentifier),
                        userUuid != null ? "[" + userUuid + "]" : "N/A",
                        failuresBeforeSuccess);
            }
        }
    }

    @Override
    public void clearAnsweredFailures(final Collection<String> authIdentifiers, final String reason) {
        long removed = 0;
        // Set.copyOf drops duplicates; identifiers differing only in case or surrounding spaces
        // still map to one key, and the second remove finds nothing, so removed counts keys
        // actually deleted.
        for (final String identifier : Set.copyOf(authIdentifiers)) {
            if (StringUtils.isNotBlank(identifier) && failures.remove(answerKeyOf(identifier)) != null) {
                removed++;
            }
        }
        // Recorded even when nothing was removed, with a count of zero.
        bruteForceMetrics.recordReset(reason, removed);
    }

    @Override
    public void clearAuthenticationFailuresBefore(final String userUuid, final long cutoff, final String reason) {
        final boolean[] expired = {false};
        // Only the UUID-keyed chain is checked; unknown and answer keys stay. The cutoff is
        // inclusive: with cutoff 1000 and latest failure at 1000 the entry is removed, at 1001 it
        // stays.
        failures.computeIfPresent(userUuid, (key, info) -> {
            expired[0] = info.getTimeOfLatestAuthFailure() <= cutoff;
            return expired[0] ? null : info;
        });
        if (expired[0]) {
            bruteForceMetrics.recordReset(reason, 1);
        }
    }

    /**
     * Result of applyAccountLock: whether the account was disabled, the temporary lock if one was
     * set, the metric label and an optional unlock token.
     */
    private record ProtectionLockAttempt(
            boolean accountLocked,
            @Nullable TemporaryLock temporaryLock,
            String lockAction,
            @Nullable String unlockToken
    ) {
        static ProtectionLockAttempt skipped(String lockAction) {
            return new ProtectionLockAttempt(false, null, lockAction, null);
        }
    }

    /**
     * Result of lockTemporarily: null lock and token when locking was refused, plus the metric
     * label.
     */
    private record TemporaryLockAttempt(@Nullable TemporaryLock lock, String lockAction,
                                        @Nullable String unlockToken) {
        static TemporaryLockAttempt skipped(String lockAction) {
            return new TemporaryLockAttempt(null, lockAction, null);
        }
    }

}
