/*
 * Sends administrators an alert about repeated failed logins. There are two kinds: a notice or
 * account-disabled message, and a temporary-lock message. Both public methods work in the same
 * order: check the enabled switch, resolve the targeted account, prepare the source info and a
 * formatted time, then pass a subject function and a body function to queueForAdmins.
 * queueForAdmins chooses recipients from configuration or falls back to the "admin" account. It
 * then calls both functions once per recipient with a TemplateHolder for that recipient's
 * language, so each mail is rendered in its reader's language.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.TemporaryLock;
import com.dravanix.server.model.User;
import com.dravanix.util.DateTimeUtil;
import com.dravanix.util.LogMaskingUtil;

import io.vavr.control.Either;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.EmailValidator;

@Log4j2
public class NotifyAdminAboutBruteForceAttackService extends BaseNotificationService {

    /**
     * Appended to the sanitized identifier when the login name matches no account, so the mail
     * shows that the name is not a known user.
     */
    private static final String NON_EXISTING_USER_SUFFIX = "@NON_EXISTING_USER";
    /**
     * Character whitelist checked before EmailValidator in displayableIdentifier; any character
     * outside it, such as angle brackets, quotes or spaces, causes the identifier to be replaced
     * by "***".
     */
    private static final Pattern PLAIN_EMAIL_CHARACTERS = Pattern.compile("[A-Za-z0-9._%+@-]+");

    private final FindUserByEmail findUserByEmail;
    private final FindUserByUsername findUserByUsername;
    private final LoadConfigService loadConfigService;

    /**
     * A Lombok getter overrides the base class accessor and reports which notification type this
     * service produces.
     */
    @Getter(onMethod_ = @Override)
    private final NotificationType notificationType = NotificationType.NOTIFY_ADMIN_BRUTE_FORCE_ATTACK;

    public NotifyAdminAboutBruteForceAttackService(NotificationTemplating notificationTemplating,
                                                   FindUserByEmail findUserByEmail,
                                                   FindUserByUsername findUserByUsername,
                                                   LoadConfigService loadConfigService) {
        super(notificationTemplating);
        this.findUserByEmail = findUserByEmail;
        this.findUserByUsername = findUserByUsername;
        this.loadConfigService = loadConfigService;
    }

    /**
     * @return true if the notification was queued, false if it was not sent (e.g. because notifications are disabled
     * for this specific notification, no recipients are configured/available)
     */
    public boolean notifyAdminAboutBruteForceAttack(String attemptedUser, boolean isTermination, List<String> loggingInfos, long timeOfLatestAttempt, int consecutiveFailedAttempts) {
        // The switch is checked before any user lookup, so no lookups run when administrator
        // alerts are turned off.
        if (isAdminNotificationDisabled()) {
            return false;
        }

        // Null means the name matched no account by username or email and reporting unknown names
        // is switched off; nothing is queued in that case.
        var attackedUser = getUserOrDummy(attemptedUser);
        if (attackedUser == null) {
            return false;
        }

        AttackerInfo attackerInfo = AttackerInfo.fromLogInfos(loggingInfos);
        // Formatted once with DateTimeUtil rather than per recipient language, so every
        // administrator sees the same time string.
        var formattedTimeOfAttack = DateTimeUtil.getDateTime(timeOfLatestAttempt);

        // The lambdas capture the prepared values and are called inside queueForAdmins once per
        // recipient; isTermination chooses between the disabled and notified keys for both subject
        // and body.
        return queueForAdmins(
                templateHolder -> getSubject(isTermination, templateHolder),
                templateHolder -> createTemplateData(templateHolder, isTermination, attackedUser, formattedTimeOfAttack, consecutiveFailedAttempts, attackerInfo)
        );
    }

    /**
     * Notifies all configured administrators that a {@link User} account has been temporarily locked because of a
     * brute force attack (see {@link #notifyAdminAboutBruteForceAttack(String, boolean, List, long, int)}).
     *
     * @return true if the notification was queued, false if it was not sent (e.g. because notifications are disabled
     * for this specific notification, no recipients are configured/available)
     */
    public boolean notifyAdminAboutTemporaryLock(String attemptedUser, TemporaryLock lock, List<String> loggingInfos,
                                                 long timeOfLatestAttempt, int consecutiveFailedAttempts) {
        // Same steps as notifyAdminAboutBruteForceAttack; only the subject key and the body
        // builder differ, and the lock decides which body variant is used.
        if (isAdminNotificationDisabled()) {
            return false;
        }

        var attackedUser = getUserOrDummy(attemptedUser);
        if (attackedUser == null) {
            return false;
        }

        AttackerInfo attackerInfo = AttackerInfo.fromLogInfos(loggingInfos);
        var formattedTimeOfAttack = DateTimeUtil.getDateTime(timeOfLatestAttempt);

        return queueForAdmins(
                templateHolder -> templateHolder.prefixedSubject(TemplateMessageKey.BRUTEFORCE_ADMIN_SUBJECT_LOCKED),
                templateHolder -> createTemporaryLockTemplateData(templateHolder, attackedUser, formattedTimeOfAttack,
                        consecutiveFailedAttempts, attackerInfo, lock)
        );
    }

    /**
     * Reads the boolean switch on every call; returns true, with a debug log, only when the switch
     * is off.
     */
    private boolean isAdminNotificationDisabled() {
        if (loadConfigService.loadValueBooleanPrimitive("dravanix.bruteforce.notification.admin.enabled")) {
            return false;
        }
        log.debug("Skipping brute-force administrator notification because '{}' is disabled", "dravanix.bruteforce.notification.admin.enabled");
        return true;
    }

    /**
     * Queues a notification with the given template data for all configured administrators. Depending on whether
     * administrator recipients are configured (see {@code dravanix.bruteforce.notification.mails}), the
     * notification is sent to these addresses or to the root administrator user (if no recipients are configured).
     *
     * @param subject      produces the mail subject, e. g. depending on whether the attacked user has been locked
     * @param templateData produces the (failable) template data to render for each recipient language
     * @return true if at least one notification was queued
     */
    private boolean queueForAdmins(Function<TemplateHolder, String> subject,
                                   Function<TemplateHolder, Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>> templateData) {
        // An empty configured list means the "admin" account is used; otherwise each configured
        // entry is handled on its own.
        List<String> recipients = Arrays.asList(loadConfigService.loadValueStringArray("dravanix.bruteforce.notification.mails"));
        if (recipients.isEmpty()) {
            // no recipients configured -> send to root administrator, but only if mails are deliverable
            User rootUser = findUserByUsername.findUserByUsername("admin");
            if (rootUser == null) {
                log.warn("No brute-force notification recipients configured and no root administrator found; the administrator notification is not sent");
                return false;
            }
            // If the root account has opted out of mails, nothing is sent and false is returned,
            // even though an alert was requested.
            if (!rootUser.isSendEmails()) {
                log.warn("No brute-force notification recipients configured and the root administrator has opted out of emails; the administrator notification is not sent");
                return false;
            }
            // The root account's language picks the template; true reflects only that the mail was
            // queued, because the Either from templateData is passed on without being checked
            // here.
            TemplateHolder templateHolder = getTemplateHolder(rootUser.getLanguage());
            queueNotificationForSending(templateData.apply(templateHolder), rootUser.getEmail(), subject.apply(templateHolder));
            return true;
        }

        // Set only when at least one entry passes every check, so a list made only of invalid or
        // opted-out addresses yields false.
        boolean sent = false;
        for (var recipient : recipients) {
            // Blank or malformed entries are skipped silently, with no log line, unlike opted-out
            // ones.
            if (!isValidEmail(recipient)) {
                continue;
            }
            // skip recipients that have opted out of emails
            if (!findUserByEmail.sendsEmails(recipient)) {
                log.warn("Recipient '{}' has opted out of emails; the administrator notification is not sent to this address",
                        LogMaskingUtil.anonymizeEmail(recipient));
                continue;
            }
            // The language can be empty for an unknown address; the warning is logged only when
            // the address also has no account, and in both cases null goes to getTemplateHolder,
            // which the log text calls the default language.
            var language = findUserByEmail.findLanguageByEmail(recipient);
            if (language.isEmpty() && !findUserByEmail.existsByEmail(recipient)) {
                log.warn("Recipient user '{}' not available in system. Switching to default lang", LogMaskingUtil.anonymizeEmail(recipient));
            }
            TemplateHolder templateHolder = getTemplateHolder(language.orElse(null));
            queueNotificationForSending(templateData.apply(templateHolder), recipient, subject.apply(templateHolder));
            sent = true;
        }
        return sent;
    }

    /**
     * StringUtils.isBlank filters out null and whitespace-only entries before EmailValidator is
     * asked.
     */
    private boolean isValidEmail(String recipient) {
        return !StringUtils.isBlank(recipient) && EmailValidator.getInstance().isValid(recipient);
    }

    /**
     * Used only on the non-lock path; the lock path passes its own subject key.
     */
    private static String getSubject(boolean isTermination, TemplateHolder templateHolder) {
        return templateHolder.prefixedSubject(isTermination
                ? TemplateMessageKey.BRUTEFORCE_ADMIN_SUBJECT_DISABLED
                : TemplateMessageKey.BRUTEFORCE_ADMIN_SUBJECT_NOTIFIED);
    }

    /**
     * The body arguments are positional, so their order (username, time, remote address, attempt
     * count, base URL from the inherited configManagerAdapter) must match the placeholders of the
     * chosen message key.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder,
                                                                                                     boolean isTermination,
                                                                                                     IUser attackedUser,
                                                                                                     String formattedTimeOfAttack,
                                                                                                     int consecutiveFailedAttempts,
                                                                                                     AttackerInfo attackerInfo) {
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(isTermination
                        ? TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_TITLE_DISABLED
                        : TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_TITLE_NOTIFIED),
                MailtextTypeData.branded(
                        templateHolder.mainBody(isTermination
                                        ? TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_BODY_DISABLED
                                        : TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_BODY_NOTIFIED,
                                attackedUser.getUsername(),
                                formattedTimeOfAttack,
                                attackerInfo.remoteAddress(),
                                consecutiveFailedAttempts,
                                configManagerAdapter.getBaseUrl())));
    }

    /**
     * Picks one of three body keys. An expiring lock uses the reset or no-reset key, depending on
     * liftableByPasswordReset, and adds the locked-until time as a sixth argument. A lock without
     * expiry always uses the no-expiry key, whatever liftableByPasswordReset says.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemporaryLockTemplateData(TemplateHolder templateHolder,
                                                                                                                  IUser attackedUser,
                                                                                                                  String formattedTimeOfAttack,
                                                                                                                  int consecutiveFailedAttempts,
                                                                                                                  AttackerInfo attackerInfo,
                                                                                                                  TemporaryLock lock) {
        var mainTitle = templateHolder.mainTitle(TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_TITLE_LOCKED);
        var bodyTemplate = lock.liftableByPasswordReset()
                ? TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_BODY_LOCKED
                : TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_BODY_LOCKED_NO_RESET;
        // The locked-until time is formatted through templateHolder, in the recipient's language,
        // while the time of the last attempt uses the shared DateTimeUtil string.
        TextField body = lock.expires()
                ? templateHolder.mainBody(bodyTemplate,
                attackedUser.getUsername(),
                formattedTimeOfAttack,
                attackerInfo.remoteAddress(),
                consecutiveFailedAttempts,
                configManagerAdapter.getBaseUrl(),
                templateHolder.formatDateTime(lock.lockedUntil().toEpochMilli()))
                : templateHolder.mainBody(TemplateMessageKey.BRUTEFORCE_ADMIN_MAIN_BODY_LOCKED_NO_EXPIRY,
                attackedUser.getUsername(),
                formattedTimeOfAttack,
                attackerInfo.remoteAddress(),
                consecutiveFailedAttempts,
                configManagerAdapter.getBaseUrl());

        return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, MailtextTypeData.branded(body));
    }

    /**
     * Returns the identifier the attacker provided as-is if it is a plain email address, or a placeholder otherwise,
     * so that attacker-supplied markup such as {@code <a href=...>XSS</a>} is not rendered in the admin notification
     * body. Only addresses composed of a conservative character set that are also valid email addresses are passed
     * through; everything else (like any markup) is replaced.
     */
    private static String displayableIdentifier(String identifier) {
        // Three checks in order: null, the whitelist, then EmailValidator. For example, a plain
        // login name like "bob" passes the whitelist but fails EmailValidator, so the dummy name
        // becomes "***@NON_EXISTING_USER"; markup fails already at the whitelist.
        if (identifier == null || !PLAIN_EMAIL_CHARACTERS.matcher(identifier).matches()
                || !EmailValidator.getInstance().isValid(identifier)) {
            return "***";
        }
        return identifier;
    }

    /**
     * Looks up by username first, then by email. Only when both miss and reporting is switched on
     * does it build a transient User, passing the same dummy identifier as both constructor
     * arguments.
     */
    private IUser getUserOrDummy(String attemptedUser) {
        User user = findUserByUsername.findUserByUsername(attemptedUser);
        if (user == null) {
            // If the user is not found by name, try to find it by mail (might be an existing mail with a different
            // username!).
            User foundUser = findUserByEmail.findUserByEmail(attemptedUser);
            // A separate switch from the administrator one. It decides only whether unknown names
            // are reported, and is read only after the username lookup fails; when it is off, the
            // method returns null and the caller sends nothing.
            boolean reportNonExistingUser = loadConfigService.loadValueBooleanPrimitive("dravanix.bruteforce.notification.enabled");
            if (foundUser == null && reportNonExistingUser) {
                // Instead of the attempted user, pass a dummy which signals the email that the user could not be found.
                // Possible markup (e.g. injected html) is replaced by a placeholder before the suffix is attached.
                String dummyIdentifier = displayableIdentifier(attemptedUser) + NON_EXISTING_USER_SUFFIX;
                return new User(dummyIdentifier, dummyIdentifier);
            }
            return foundUser;
        }
        // an existing user
        return user;
    }

}
