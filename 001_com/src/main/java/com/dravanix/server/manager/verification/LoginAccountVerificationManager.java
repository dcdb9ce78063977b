/*
 * Runs an emailed numeric code challenge on login: it decides whether a user must answer one,
 * generates and sends codes, checks submitted codes, and locks or disables the account once the
 * failure budget is spent. Per-user state lives in UserCodeMetaData objects in the shared
 * usersCodeMetaData map, keyed by user UUID, and the read-modify-write steps on that map run
 * inside synchronized(codeLock). The expected order of calls is
 * generateVerificationCodeAndSendNotification on login, optionally resendVerificationCode, then
 * solveCodeForUser. After that, registerSuccessfulLogin drops the state, so the next login is
 * challenged again. Code length, validity, amounts and the wait timer are read from
 * LoadConfigService each time they are used.
 */
package com.dravanix.server.manager.verification;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.notification.domain.notification.application.NotifyAboutLoginAccountVerificationService;
import com.dravanix.notification.domain.notification.application.NotifyAdminAboutDisabledUserByLoginAccountVerificationService;
import com.dravanix.notification.domain.notification.application.NotifyUserAboutDisabledUserByLoginAccountVerificationService;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationCodeErrorException;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationRequestedTooManyCodesException;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationUserDisabledException;
import com.dravanix.server.authentication.exception.post.LoginAccountVerificationUserLockedException;
import com.dravanix.server.info.AuthenticationFailureInfo;
import com.dravanix.server.manager.bruteforce.BruteForceMetrics;
import com.dravanix.server.manager.user.AccountLockSettings;
import com.dravanix.server.manager.user.AuditAccountLock;
import com.dravanix.server.manager.user.FindDravanixUserInDatabaseByEmailOrUsername;
import com.dravanix.server.manager.user.LockMode;
import com.dravanix.server.manager.user.TemporaryLock;
import com.dravanix.server.manager.user.UserManager;
import com.dravanix.server.model.AccountLockReason;
import com.dravanix.server.model.User;
import com.dravanix.util.CryptoUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.Stages;

import io.micrometer.core.instrument.MeterRegistry;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serial;
import java.io.Serializable;
import java.time.Clock;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntSupplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.RandomStringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class LoginAccountVerificationManager implements ILoginAccountVerificationManager {

  // guards all access to usersCodeMetaData
  private final Object codeLock = new Object[0];

  /**
   * The only characters handed to RandomStringUtils, so codes contain decimal digits alone and may
   * start with zero.
   */
  private static final char[] NUMERIC = "0123456789".toCharArray();
  /**
   * Counter name used by both exhaustion paths; its "outcome" tag tells locked, not_locked,
   * disabled and not_disabled apart.
   */
  static final String VERIFICATION_EXHAUSTED = "dravanix.security.account.verification.exhausted";

  private final UserManager userManager;
  private final FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername;
  private final IConfigManager configManager;
  private final NotifyAboutLoginAccountVerificationService notifyAboutLoginAccountVerificationService;
  private final NotifyAdminAboutDisabledUserByLoginAccountVerificationService
      notifyAdminAboutDisabledUserByLoginAccountVerificationService;
  private final NotifyUserAboutDisabledUserByLoginAccountVerificationService
      notifyUserAboutDisabledUserByLoginAccountVerificationService;
  private final LoadConfigService loadConfigService;
  private final AccountLockSettings accountLockSettings;
  private final BruteForceMetrics bruteForceMetrics;
  private final MeterRegistry meterRegistry;
  private final AuditAccountLock auditAccountLock;

  /**
   * Entries appear when the first code is stored and leave on a successful login or an exhausted
   * failure budget; the map comes in through the constructor and the code here guards its compound
   * updates with codeLock.
   */
  protected final Map<String, UserCodeMetaData> usersCodeMetaData;

  /**
   * The package-level setter lets tests replace the clock, which drives the wait timer, the login
   * challenge window and lock times, and is handed to every meta data object through attach.
   */
  @Setter(value = AccessLevel.PACKAGE)
  private Clock clock = Clock.systemUTC();

  /**
   * Release flag read by isRootEnforcementActive; on its own it does not force verification.
   */
  @Value("${dravanix.releaseFlags.administration.rootEmailVerification.enabled}")
  @Setter(value = AccessLevel.PACKAGE)
  private boolean rootEmailVerificationEnabled;

  /**
   * Read again on every call and passed to the meta data as an IntSupplier, so
   * reachedFailureMaximum always compares against the current configured value.
   */
  private int getMaxTriesBeforeDeactivate() {
    return loadConfigService.loadValueIntPrimitive("dravanix.account.verification.email.on.login.retries.before.deactivate");
  }

  @Override
  public void generateVerificationCodeAndSendNotification(String username) {
    // Throws IllegalArgumentException for an unknown user (via findUser) as well as for a user who
    // needs no verification.
    if (!isVerificationRequired(username)) {
      throw new IllegalArgumentException("Verification is not required for user \"" + username + "\"");
    }

    var user = findUser(username);
    var verificationCode = generateCode();
    // The code is stored before it is sent, so a too-many-codes exception thrown by addCode stops
    // the notification.
    persistLoginCode(user, verificationCode);
    sendNotification(user, verificationCode);
  }

  @Override
  public void resendVerificationCode(String username) {
    // Unlike findUser this lookup does not throw, so an unknown identifier ends silently like
    // every other refused case.
    var user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(username, username);

    // unknown, locked or not challenged users get the same answer as a missing pending verification
    if (user == null || refusedWhileLocked(user) || !isVerificationRequired(user)) {
      log.debug("No pending account verification to resend a code for");
      return;
    }

    // The code is generated before the window check; if persistResentCode refuses, it is dropped
    // without being sent. addCode can still throw the too-many-codes exception here.
    var verificationCode = generateCode();
    if (!persistResentCode(user, verificationCode)) {
      log.debug("No pending account verification to resend a code for");
      return;
    }
    sendNotification(user, verificationCode);
  }

  @Override
  public void solveCodeForUser(HttpServletRequest servletRequest, String username, String codeToSolve) {
    var user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(username, username);

    // an unknown user or a user without a pending login challenge gets the same error as a wrong code
    if (user == null || refusedWhileLocked(user) || !isVerificationRequired(user)) {
      throw wrongCode();
    }

    // The outcome is decided under codeLock; locking, disabling and notifications then run outside
    // the lock.
    var outcome = trySolveCode(user, codeToSolve);
    switch (outcome) {
      case SOLVED -> log.debug("Account verification solved for user [{}]", user.getUuid());
      case FAILED -> throw wrongCode();
      // Both branches of handleExhaustedFailureBudget end in an exception, so this method returns
      // normally only after SOLVED.
      case BUDGET_EXHAUSTED -> handleExhaustedFailureBudget(servletRequest, user);
    }
  }

  // a temporarily locked user cannot answer a pending challenge
  private boolean refusedWhileLocked(User user) {
    // The lock state is checked only while temporary locking is enabled; otherwise a locked flag
    // does not block the challenge. Every refusal records a rejected_locked event.
    if (accountLockSettings.isTemporaryLockEnabled() && !user.isAccountNonLocked()) {
      bruteForceMetrics.recordAuthenticationEvent("rejected_locked");
      return true;
    }
    return false;
  }

  /**
   * Example with a maximum of 3 and two earlier failures: a third wrong code raises the count to
   * 3, the entry is removed and BUDGET_EXHAUSTED is returned; a further attempt finds no entry and
   * gets FAILED.
   */
  private SolveOutcome trySolveCode(User user, String codeToSolve) {
    synchronized (codeLock) {
      var metaData = findUserCodeMetaData(user);
      // An empty result means no code was stored for this user, or the budget was already spent
      // and the entry removed.
      if (metaData.isEmpty() || metaData.get().isHasSolvedCode()) {
        return SolveOutcome.FAILED;
      }

      var userCodeMetaData = metaData.get();
      if (userCodeMetaData.tryToSolveCode(codeToSolve)) {
        usersCodeMetaData.put(user.getUuid(), userCodeMetaData);
        return SolveOutcome.SOLVED;
      }
      if (userCodeMetaData.reachedFailureMaximum()) {
        // Removing the entry discards the queued codes and the failure count, so a later login
        // starts with a fresh challenge and a full budget.
        usersCodeMetaData.remove(user.getUuid());
        return SolveOutcome.BUDGET_EXHAUSTED;
      }

      usersCodeMetaData.put(user.getUuid(), userCodeMetaData);
      return SolveOutcome.FAILED;
    }
  }

  // locks the user when temporary locking is enabled, otherwise disables the account
  private void handleExhaustedFailureBudget(HttpServletRequest servletRequest, User user) {
    if (accountLockSettings.isTemporaryLockEnabled()) {
      lockUser(servletRequest, user);
    } else {
      disableUser(servletRequest, user);
    }
  }

  private void disableUser(HttpServletRequest servletRequest, User user) {
    // A false result leaves the account enabled; the counter is tagged not_disabled and the caller
    // is told to log in again, with no audit entry or notification.
    var disabled = userManager.disableAccount(user);
    meterRegistry.counter(VERIFICATION_EXHAUSTED, "outcome", disabled ? "disabled" : "not_disabled").increment();

    if (!disabled) {
      log.warn("Account verification for user [{}] failed too often. Pending verification was discarded, "
               + "account stays enabled.", user.getUuid());
      throw newLoginRequired();
    }

    // The audit entry is written before the notifications; the final exception tells the caller
    // the account was disabled.
    auditAccountLock.locked(user, AccountLockReason.LOGIN_ACCOUNT_VERIFICATION, LockMode.ACCOUNT_DISABLED, null);
    sendUserDisabledNotifications(servletRequest, user);
    throw new LoginAccountVerificationUserDisabledException(
        "Verification code validation failed too often. User was disabled");
  }

  private void lockUser(HttpServletRequest servletRequest, User user) {
    // The lock end is derived from clock.instant(), so a replaced clock also controls lockedUntil.
    var lock = accountLockSettings.temporaryLockFor(user, clock.instant());
    var locked = userManager.lockAccount(user, lock.lockedUntil(),
        AccountLockReason.LOGIN_ACCOUNT_VERIFICATION.name());
    meterRegistry.counter(VERIFICATION_EXHAUSTED, "outcome", locked ? "locked" : "not_locked").increment();

    // A false result from lockAccount leaves the account usable; the pending entry is already
    // gone, so only a new login produces a new code.
    if (!locked) {
      log.warn("Account verification for user [{}] failed too often. Pending verification was discarded, "
               + "root administrators are not locked.", user.getUuid());
      throw newLoginRequired();
    }

    sendUserLockedNotifications(servletRequest, user, lock);
    throw new LoginAccountVerificationUserLockedException(
        "Verification code validation failed too often. User was locked");
  }

  /**
   * Used while the challenge is still open, so the message invites a retry or a new code.
   */
  private static LoginAccountVerificationCodeErrorException wrongCode() {
    return new LoginAccountVerificationCodeErrorException(
        "Verification code could not be validated. Please try again or request a new code");
  }

  /**
   * Used once the pending verification has been discarded without a lock, so only a new login can
   * produce a code.
   */
  private static LoginAccountVerificationCodeErrorException newLoginRequired() {
    return new LoginAccountVerificationCodeErrorException(
        "Verification code could not be validated. Please log in again to get a new code");
  }

  @Override
  public boolean isVerificationRequired(String username) {
    // findUser throws IllegalArgumentException when the identifier matches no user.
    return isVerificationRequired(findUser(username));
  }

  public boolean isVerificationRequiredForKerberosSso(String username) {
    // the root enforcement is not applied to Kerberos SSO logins
    return isVerificationRequired(findUser(username), false);
  }

  // the root enforcement is never active in test stages
  public boolean isRootEnforcementActive() {
    return rootEmailVerificationEnabled && !Stages.isTesting();
  }

  private boolean isVerificationRequired(User user) {
    return isVerificationRequired(user, true);
  }

  /**
   * Example: a root administrator who is not a SAML user and has no solved code, with the flag on
   * outside test stages, gets true even if the configuration value is false. Boolean.TRUE.equals
   * turns a missing or non-boolean value into false.
   */
  private boolean isVerificationRequired(User user, boolean alwaysEnforceForRootAdministrators) {
    // SAML users and already verified users never require a verification; with the root enforcement
    // active, root administrators always require one regardless of the configuration
    if (!user.isSamlUser() && !isUserVerified(user)) {
      if (alwaysEnforceForRootAdministrators && isRootEnforcementActive() && SecurityUtil.isRootUser(user)) {
        return true;
      }

      // ensure the group configuration is merged before checking the relevant config value
      configManager.combineGroupConfigurations(user);

      return Boolean.TRUE.equals(user.getValue("dravanix.account.verification.email.on.login"));
    }
    return false;
  }

  @Override
  public void registerSuccessfulLogin(String username) {
    // Clearing the entry also clears hasSolvedCode, the request count and the wait timer, so the
    // next login is challenged from scratch; an unknown identifier throws.
    removeVerificationState(findUser(username));
  }

  private void removeVerificationState(User user) {
    synchronized (codeLock) {
      usersCodeMetaData.remove(user.getUuid());
    }
  }

  private boolean isUserVerified(User user) {
    // True only when an entry exists and its code was solved; a missing entry counts as not
    // verified.
    return findUserCodeMetaData(user).map(UserCodeMetaData::isHasSolvedCode).orElse(false);
  }

  private void persistLoginCode(User user, String verificationCode) {
    synchronized (codeLock) {
      // computeIfAbsent has already inserted a new entry when addCode throws, but
      // markLoginChallenge has then not run, so the challenge time keeps its previous value.
      var userCodeMetaData = getOrCreateUserCodeMetaData(user);
      userCodeMetaData.addCode(verificationCode);
      userCodeMetaData.markLoginChallenge();
      usersCodeMetaData.put(user.getUuid(), userCodeMetaData);
    }
  }

  // only a recent login challenge can get a resent code
  private boolean persistResentCode(User user, String verificationCode) {
    synchronized (codeLock) {
      var userCodeMetaData = findUserCodeMetaData(user);
      // Example with codes valid for 10 minutes: a resend 9 minutes after the login challenge is
      // accepted and one at 11 minutes is refused. Resends never call markLoginChallenge, so they
      // do not extend the window.
      if (userCodeMetaData.isEmpty() || !userCodeMetaData.get().isWithinLoginChallengeWindow()) {
        return false;
      }

      var metaData = userCodeMetaData.get();
      metaData.addCode(verificationCode);
      usersCodeMetaData.put(user.getUuid(), metaData);
      return true;
    }
  }

  private void sendNotification(User user, String verificationCode) {
    notifyAboutLoginAccountVerificationService.notifyAboutLoginAccountVerification(user, verificationCode);
    log.debug("Code sent for Account verification for user [{}]", user.getUuid());
  }

  /**
   * Notifies the administrators and the user that the account was disabled after too many failed
   * verification attempts.
   */
  protected void sendUserDisabledNotifications(HttpServletRequest servletRequest, User user) {
    // A fresh failure info with one registered attempt is built just for the administrator
    // notification.
    var authenticationFailureInfo = new AuthenticationFailureInfo(user.getUsername());
    authenticationFailureInfo.registerFailedAttempt("");

    notifyAdminAboutDisabledUserByLoginAccountVerificationService.notifyAdminAboutDisabledUser(servletRequest,
        user, authenticationFailureInfo, getMaxTriesBeforeDeactivate());

    notifyUserAboutDisabledUserByLoginAccountVerificationService.notifyUserAboutDisabledUser(user,
        getMaxTriesBeforeDeactivate());

    log.warn("Account verification for user [{}] failed too often. User was disabled.", user.getUuid());
  }

  /**
   * Analogous to {@link #sendUserDisabledNotifications}, but for a temporary lock: the lock is part of
   * the notifications.
   */
  protected void sendUserLockedNotifications(HttpServletRequest servletRequest, User user, TemporaryLock lock) {
    var authenticationFailureInfo = new AuthenticationFailureInfo(user.getUsername());
    authenticationFailureInfo.registerFailedAttempt("");

    notifyAdminAboutDisabledUserByLoginAccountVerificationService.notifyAdminAboutLockedUser(servletRequest,
        user, authenticationFailureInfo, getMaxTriesBeforeDeactivate(), lock);

    notifyUserAboutDisabledUserByLoginAccountVerificationService.notifyUserAboutLockedUser(user,
        getMaxTriesBeforeDeactivate(), lock);
  }

  private User findUser(String username) {
    var user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(username, username);
    if (user == null) {
      throw new IllegalArgumentException("Could not find user for identifier \"" + username + "\"");
    }
    return user;
  }

  protected String generateCode() {
    // Overridable so subclasses can supply their own codes; a configured length of 6 gives six
    // random digits drawn from NUMERIC with the secure random source.
    var codeLength = loadConfigService.loadValueIntPrimitive("dravanix.account.verification.email.on.login.code.length");

    // cryptographically strong random source
    var secureRandom = CryptoUtil.getInstance().createSecureRandom();

    return RandomStringUtils.random(codeLength, 0, 0, false, true, NUMERIC, secureRandom);
  }

  private UserCodeMetaData getOrCreateUserCodeMetaData(User user) {
    // Callers hold codeLock, since computeIfAbsent puts a new entry in the map before the code is
    // added to it.
    return attached(usersCodeMetaData.computeIfAbsent(user.getUuid(), uuid -> newUserCodeMetaData()));
  }

  private Optional<UserCodeMetaData> findUserCodeMetaData(User user) {
    // Empty when the user has no entry; a found entry is re-attached before it is returned.
    return Optional.ofNullable(usersCodeMetaData.get(user.getUuid())).map(this::attached);
  }

  private UserCodeMetaData attached(UserCodeMetaData userCodeMetaData) {
    // re-attaches the transient dependencies, which are missing e.g. after the meta data was restored
    userCodeMetaData.attach(loadConfigService, clock, this::getMaxTriesBeforeDeactivate);
    return userCodeMetaData;
  }

  /**
   * A verification code along with its expiry time in epoch milliseconds.
   */
  protected record VerificationCode(@NonNull String value, long expiryTime) implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Compares against System.currentTimeMillis, the same time source addCode uses to compute
     * expiryTime.
     */
    public boolean expired() {
      return System.currentTimeMillis() > expiryTime;
    }
  }

  /**
   * Keeps a wrong code apart from a spent budget, so lock handling can run after codeLock is
   * released.
   */
  private enum SolveOutcome {
    SOLVED,
    FAILED,
    BUDGET_EXHAUSTED
  }

  /**
   * New entries get their dependencies at once, so addCode can run on them without a separate
   * lookup.
   */
  protected UserCodeMetaData newUserCodeMetaData() {
    var userCodeMetaData = new UserCodeMetaData();
    userCodeMetaData.attach(loadConfigService, clock, this::getMaxTriesBeforeDeactivate);
    return userCodeMetaData;
  }

  /**
   * The verification state of a user: the pending {@link VerificationCode}s, the failed solve attempts
   * and the wait timer for code requests.
   */
  public static class UserCodeMetaData implements Serializable {
    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Set only by a successful tryToSolveCode and kept until the whole entry is removed from the
     * map.
     */
    @Getter
    protected boolean hasSolvedCode = false;
    /**
     * Counts wrong codes since the last success; tryToSolveCode resets it to zero on a match.
     */
    private final AtomicInteger failedSolveAttempts = new AtomicInteger(0);

    /**
     * FIFO queue, oldest first; addCode caps its size at the configured valid amount by dropping
     * the head.
     */
    protected final Queue<VerificationCode> codes = new ArrayDeque<>();

    /**
     * Counts code requests in the current cycle, including the one being processed; it is reset
     * once an expired wait timer is noticed.
     */
    private final AtomicInteger requestedCodesSinceLastWait = new AtomicInteger(0);
    /**
     * Epoch seconds; zero means no wait timer has been started in this cycle.
     */
    private long timestampUntilWaitIsOverInSeconds = 0;
    /**
     * Epoch milliseconds of the last login challenge; zero makes isWithinLoginChallengeWindow
     * false.
     */
    private long lastLoginChallengeMillis = 0;
    // a restored meta data grants at most one replacement code while the wait timer runs
    private transient boolean replacementCodeGranted = false;
    /**
     * Set only by restore and cleared by the next addCode, so at most one request can benefit from
     * it.
     */
    private transient boolean codesLostOnReload = false;

    // transient to avoid being persisted; the dependencies are attached by the manager
    private transient LoadConfigService loadConfigService;
    private transient Clock clock;
    private transient IntSupplier maxTriesBeforeDeactivate;

    /**
     * addCode, the wait checks, the window check and reachedFailureMaximum dereference these
     * fields, so attach must run first; the manager does this on every lookup.
     */
    void attach(LoadConfigService loadConfigService, Clock clock, IntSupplier maxTriesBeforeDeactivate) {
      this.loadConfigService = loadConfigService;
      this.clock = clock;
      this.maxTriesBeforeDeactivate = maxTriesBeforeDeactivate;
    }

    /**
     * Restores the persisted state of a user code meta data.
     */
    public static UserCodeMetaData restore(boolean hasSolvedCode, int failedSolveAttempts,
                                           int requestedCodesSinceLastWait, long timestampUntilWaitIsOverInSeconds) {
      // Codes and the challenge time are not part of the restored state, so a restored entry stays
      // outside the resend window until a new login challenge stores a code.
      var userCodeMetaData = new UserCodeMetaData();
      userCodeMetaData.hasSolvedCode = hasSolvedCode;
      userCodeMetaData.failedSolveAttempts.set(failedSolveAttempts);
      userCodeMetaData.requestedCodesSinceLastWait.set(requestedCodesSinceLastWait);
      userCodeMetaData.timestampUntilWaitIsOverInSeconds = timestampUntilWaitIsOverInSeconds;
      userCodeMetaData.codesLostOnReload = true;
      return userCodeMetaData;
    }

    public int getFailedSolveAttempts() {
      return failedSolveAttempts.get();
    }

    public int getRequestedCodesSinceLastWait() {
      return requestedCodesSinceLastWait.get();
    }

    public long getTimestampUntilWaitIsOverInSeconds() {
      return timestampUntilWaitIsOverInSeconds;
    }

    public void addCode(String code) {
      // This check can throw before anything is stored, leaving the queue unchanged.
      checkWaitAfterRequestTooManyCodes();

      var expiryTime = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(
          loadConfigService.loadValueIntPrimitive("dravanix.account.verification.email.on.login.code.valid.minutes")
      );
      var verificationCode = new VerificationCode(code, expiryTime);

      // Example with an amount of 3 and three codes queued: the oldest is removed before the new
      // one is added, so the three most recent codes stay valid.
      if (codes.size() >= loadConfigService.loadValueIntPrimitive("dravanix.account.verification.email.on.login.code.valid.amount")) {
        codes.remove();
      }

      codes.add(verificationCode);
    }

    /**
     * Example with 3 requests until the timer and a 60 second wait: requests 1 and 2 return early,
     * and request 3 starts the timer at now plus 60. A 4th request within that time throws. The
     * first request after the timer runs out resets the count and timestamp and then counts as
     * request 1.
     */
    private void checkWaitAfterRequestTooManyCodes() {
      var waitInSeconds = loadConfigService.loadValueIntPrimitive("dravanix.account.verification.email.on.login.wait.timer.seconds");

      if (isHasToWaitBeforeNextCodeRequest()) {
        if (!codesLostOnReload || replacementCodeGranted) {
          throw new LoginAccountVerificationRequestedTooManyCodesException(
              "Requested too many codes. Wait for " + waitInSeconds + " seconds until next code request.");
        }
        // the codes were lost on reload, so one replacement code is granted despite the wait timer;
        // further requests are refused until the wait timer is over
        replacementCodeGranted = true;
      } else if (timestampUntilWaitIsOverInSeconds != 0) {
        timestampUntilWaitIsOverInSeconds = 0;
        requestedCodesSinceLastWait.set(0);
        replacementCodeGranted = false;
      }
      // a replacement is only possible for the first request after a restore
      codesLostOnReload = false;

      // The increment happens after the wait check, so a refused request does not raise the count.
      var requestCodes = requestedCodesSinceLastWait.incrementAndGet();
      var maxRequestCodesUntilWaitTimer = loadConfigService.loadValueIntPrimitive(
          "dravanix.account.verification.email.on.login.code.amounts.until.wait.timer");
      if (requestCodes < maxRequestCodesUntilWaitTimer) {
        return;
      }

      // Only exact equality starts the timer, so it is set once per cycle. With a configured
      // maximum below 1, the count never equals it and no timer is started.
      if (requestCodes == maxRequestCodesUntilWaitTimer) {
        // Integer division truncates to whole epoch seconds, the unit of the stored timestamp.
        var currentTime = clock.millis() / 1000L; // in seconds
        timestampUntilWaitIsOverInSeconds = currentTime + waitInSeconds;
      }
    }

    private boolean isHasToWaitBeforeNextCodeRequest() {
      var currentTimeInSeconds = clock.millis() / 1000L;
      // The comparison is strict, so the wait is over in the very second stored in the timestamp.
      return timestampUntilWaitIsOverInSeconds > currentTimeInSeconds;
    }

    void markLoginChallenge() {
      lastLoginChallengeMillis = clock.millis();
    }

    boolean isWithinLoginChallengeWindow() {
      var codeLifeSpan = TimeUnit.MINUTES.toMillis(loadConfigService.loadValueIntPrimitive(
          "dravanix.account.verification.email.on.login.code.valid.minutes"));
      // The bound is inclusive: a request made exactly one code lifetime after the challenge is
      // still inside the window.
      return lastLoginChallengeMillis > 0 && clock.millis() - lastLoginChallengeMillis <= codeLifeSpan;
    }

    public boolean tryToSolveCode(String candidate) {
      // drop expired codes
      codes.removeIf(VerificationCode::expired);
      if (codes.isEmpty()) {
        return false;
      }

      // any of the still valid codes solves the challenge
      for (VerificationCode generatedAndSentCode : codes) {
        if (generatedAndSentCode.value.equals(candidate)) {
          failedSolveAttempts.set(0);
          // Clearing the queue keeps a solved code, or any sibling code, from being accepted
          // again.
          codes.clear();
          hasSolvedCode = true;
          return true;
        }
      }

      // A failure is counted only when at least one unexpired code was on offer.
      failedSolveAttempts.incrementAndGet();
      return false;
    }

    public boolean reachedFailureMaximum() {
      // Example with a maximum of 3: counts 0 to 2 return false and 3 returns true, so the third
      // wrong code spends the budget.
      return failedSolveAttempts.get() >= maxTriesBeforeDeactivate.getAsInt();
    }
  }

}
