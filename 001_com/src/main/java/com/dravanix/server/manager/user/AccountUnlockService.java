/*
 * Clears user locks for four triggers: password reset, administrator action, unlock link and
 * expiry. Inside the transaction the shared unlock helper clears the lock fields, saves and
 * audits. The metric and the brute-force failure cleanups are queued through afterCommit, so a
 * rollback leaves counters and failure records untouched. Each unlock time is taken before the
 * lock is cleared and passed to the failure cleanup as its cutoff.
 */
package com.dravanix.server.manager.user;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.bruteforce.BruteForceMetrics;
import com.dravanix.server.manager.bruteforce.IBruteForceManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Arrays;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Unlocks users and clears their authentication-failure counts. The unlock metric is counted whenever a lock
 * was actually cleared. After a password reset the failure cleanup is gated by the temporary-lock switch
 * ({@link AccountLockSettings#isTemporaryLockEnabled()}); an administrator unlock always clears the failures.
 */
@Service
@Log4j2
@AllArgsConstructor(onConstructor = @__(@Autowired))
public class AccountUnlockService {

  /** Reasons passed to the unlock metric and to the failure cleanup. */
  static final String REASON_PASSWORD_RESET = "password_reset";
  static final String REASON_ADMIN = "admin";
  static final String REASON_EXPIRY = "expiry";
  static final String REASON_UNLOCK_LINK = "unlock_link";

  private final IUserRepository userRepository;
  private final IBruteForceManager bruteForceManager;
  private final BruteForceMetrics bruteForceMetrics;
  private final AccountLockSettings accountLockSettings;
  private final AuditAccountLock auditAccountLock;

  /** Clears the lock and, if temporary lock is enabled, the account's authentication failures. */
  @Transactional
  public void unlockAfterPasswordReset(IUser user) {
    unlockAndForgiveFailures(user, REASON_PASSWORD_RESET, UnlockReason.PASSWORD_RESET);
  }

  /** Clears the lock and, regardless of the temporary-lock switch, the account's authentication failures. */
  @Transactional
  public boolean unlockByAdministrator(IUser user) {
    return unlockAndForgiveFailures(user, REASON_ADMIN, UnlockReason.ADMINISTRATOR);
  }

  /**
   * Returns whether a stored lock was actually cleared. The reason string picks the cleanup rule:
   * "admin" always forgives failures, while any other reason does so only when the temporary-lock
   * switch is on.
   */
  private boolean unlockAndForgiveFailures(IUser user, String reason, UnlockReason auditReason) {
    // Captured before the unlock and handed to clearAuthenticationFailuresBefore as the cutoff, so
    // the cleanup is bounded by the moment the unlock began and not by when the commit finishes.
    long unlockInitiatedAt = System.currentTimeMillis();
    boolean wasUnlocked = unlock(user, auditReason);
    // Evaluated now, not inside the callback, so the switch value at unlock time decides. For
    // example, reason "admin" gives true even with the switch off, while "password_reset" with the
    // switch off gives false.
    boolean failuresWillBeForgiven =
        REASON_ADMIN.equals(reason) || accountLockSettings.isTemporaryLockEnabled();
    afterCommit(
        () -> {
          // The metric counts only real unlocks. A user with no stored lock still gets the failure
          // cleanup when the rule allows it.
          if (wasUnlocked) {
            bruteForceMetrics.recordUnlock(reason);
          }
          if (failuresWillBeForgiven) {
            bruteForceManager.clearAuthenticationFailuresBefore(
                user.getUuid(), unlockInitiatedAt, reason);
          }
        });
    return wasUnlocked;
  }

  /**
   * Clears the lock, the account's authentication failures and the answered failures of both its username
   * and its e-mail.
   */
  @Transactional
  public void unlockAfterUnlockLink(IUser user) {
    // Unlike the other paths, the unlock link always clears authentication failures, whether or
    // not a lock was cleared or the switch is on.
    long unlockInitiatedAt = System.currentTimeMillis();
    boolean wasUnlocked = unlock(user, UnlockReason.UNLOCK_LINK);
    afterCommit(
        () -> {
          if (wasUnlocked) {
            bruteForceMetrics.recordUnlock(REASON_UNLOCK_LINK);
          }
          bruteForceManager.clearAuthenticationFailuresBefore(
              user.getUuid(), unlockInitiatedAt, REASON_UNLOCK_LINK);
          // Both login identifiers are passed, so answered failures recorded under either the
          // username or the e-mail are cleared.
          bruteForceManager.clearAnsweredFailures(
              Arrays.asList(user.getUsername(), user.getEmail()), REASON_UNLOCK_LINK);
        });
  }

  /** Clears a stored lock whose end has already passed. */
  @Transactional
  public void clearExpiredLock(IUser user) {
    // Only a User entity with a lockedUntil value can hold a stored lock; anything else is
    // ignored.
    if (!(user instanceof User account) || account.getLockedUntil() == null) {
      return;
    }
    // Returns while isAccountNonLocked still reports the account as locked, so a lock that is
    // still running stays in place.
    if (!account.isAccountNonLocked()) {
      return;
    }
    // The repository update is given the current time and must report exactly one changed row. Any
    // other count skips the audit, the log and the metric.
    if (userRepository.clearLockEndedBy(account.getUuid(), System.currentTimeMillis()) != 1) {
      return; // nothing was cleared
    }
    auditAccountLock.unlocked(account, UnlockReason.EXPIRED);
    log.info("Cleared the ended lock of user [{}]", account.getUuid());
    afterCommit(
        () -> {
          // Expiry never consults the temporary-lock switch and never clears authentication
          // failures; only answered failures are cleared.
          bruteForceMetrics.recordUnlock(REASON_EXPIRY);
          bruteForceManager.clearAnsweredFailures(
              Arrays.asList(account.getUsername(), account.getEmail()), REASON_EXPIRY);
        });
  }

  /**
   * Returns false without saving or auditing when no lock is stored. Otherwise it clears both lock
   * fields, saves, audits and returns true, which callers use to decide whether to count the
   * metric.
   */
  private boolean unlock(IUser user, UnlockReason reason) {
    if (!(user instanceof User account) || account.getLockedUntil() == null) {
      return false;
    }
    account.setLockedUntil(null);
    account.setLockReason(null);
    userRepository.save(account);
    auditAccountLock.unlocked(account, reason);
    log.info("Unlocked user [{}]", account.getUuid());
    return true;
  }

  /** Runs the action now outside a transaction; otherwise after a successful commit. */
  private static void afterCommit(Runnable action) {
    // Without a real transaction that has synchronization there is no commit to wait for, so the
    // action runs at once and any exception reaches the caller.
    if (!TransactionSynchronizationManager.isActualTransactionActive()
        || !TransactionSynchronizationManager.isSynchronizationActive()) {
      action.run();
      return;
    }
    // Registered callbacks fire only after a successful commit; on rollback the action never runs.
    TransactionSynchronizationManager.registerSynchronization(
        new TransactionSynchronization() {
          @Override
          public void afterCommit() {
            try {
              action.run();
            } catch (RuntimeException e) {
              // The commit already landed; a failed cleanup is only logged.
              log.warn("The cleanup after the commit failed; the committed change stands", e);
            }
          }
        });
  }
}
