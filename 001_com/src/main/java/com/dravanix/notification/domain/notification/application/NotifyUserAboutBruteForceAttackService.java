/*
 * Mails the targeted user directly about repeated failed logins or a temporary lock on their own
 * account. Each public method resolves the account by username and then by email, and stops
 * quietly when neither matches. Subject, times and body are rendered in the user's language, and
 * the mail goes to the address from getAddress. The lock path adds a button: a reset-password link
 * when a reset can lift the lock, otherwise an optional token-based unlock link. A failure to
 * build either link is returned as the Either failure instead of template data.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.TemporaryLock;
import com.dravanix.server.model.User;

import io.vavr.control.Either;

import java.util.List;

import lombok.Getter;

import org.jspecify.annotations.Nullable;

public class NotifyUserAboutBruteForceAttackService extends BaseNotificationService {

    private final FindUserByEmail findUserByEmail;
    private final FindUserByUsername findUserByUsername;

    @Getter(onMethod_ = @Override)
    private final NotificationType notificationType = NotificationType.NOTIFY_USER_BRUTE_FORCE_ATTACK;

    public NotifyUserAboutBruteForceAttackService(NotificationTemplating notificationTemplating,
                                                  FindUserByEmail findUserByEmail,
                                                  FindUserByUsername findUserByUsername) {
        super(notificationTemplating);
        this.findUserByEmail = findUserByEmail;
        this.findUserByUsername = findUserByUsername;
    }

    public void notifyUserAboutBruteForceAttack(String attemptedUser, boolean isTermination, List<String> loggingInfos, long timeOfLatestAttempt, int consecutiveFailedAttempts) {
        // Unknown names produce no mail at all; unlike the administrator service, no placeholder
        // user is created here.
        var attackedUser = getUser(attemptedUser);
        if (attackedUser == null) {
            return;
        }
        // Times are formatted with templateHolder.formatDateTime, so the timestamp follows the
        // user's language rather than a shared format.
        var templateHolder = getTemplateHolder(attackedUser.getLanguage());
        var subject = templateHolder.prefixedSubject(isTermination
                ? TemplateMessageKey.BRUTEFORCE_USER_SUBJECT_DISABLED
                : TemplateMessageKey.BRUTEFORCE_USER_SUBJECT_NOTIFIED);
        // The Either from createTemplateData is handed over as it is; validation failures are not
        // inspected here.
        queueNotificationForSending(createTemplateData(templateHolder, isTermination, attackedUser, templateHolder.formatDateTime(timeOfLatestAttempt), consecutiveFailedAttempts, AttackerInfo.fromLogInfos(loggingInfos)),
                attackedUser.getAddress(),
                subject);
    }

    /**
     * Body arguments here follow the order username, attempt count, time, remote address, which
     * differs from the administrator bodies, and must match the user message keys.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder,
                                                                                                     boolean isTermination,
                                                                                                     IUser attackedUser,
                                                                                                     String formattedTimeOfAttack,
                                                                                                     int consecutiveFailedAttempts,
                                                                                                     AttackerInfo attackerInfo) {
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(isTermination
                        ? TemplateMessageKey.BRUTEFORCE_USER_MAIN_TITLE_DISABLED
                        : TemplateMessageKey.BRUTEFORCE_USER_MAIN_TITLE_NOTIFIED),
                MailtextTypeData.branded(
                        templateHolder.mainBody(isTermination
                                        ? TemplateMessageKey.BRUTEFORCE_USER_MAIN_BODY_DISABLED
                                        : TemplateMessageKey.BRUTEFORCE_USER_MAIN_BODY_NOTIFIED,
                                attackedUser.getUsername(),
                                consecutiveFailedAttempts,
                                formattedTimeOfAttack,
                                attackerInfo.remoteAddress())));
    }

    /**
     * Notifies {@code userIdentifier} that their account has been temporarily locked because of too many consecutive
     * wrong login attempts. If the lock is liftable by password reset a link to {@code /request-reset-password} is
     * included; otherwise the locked-until timestamp is communicated and a token based unlock link is included if a
     * token is given (see {@link #createTemporaryLockTemplateData}).
     *
     * @param unlockToken the token used to build the unlock link, or {@code null} if no unlock link should be included
     */
    public void notifyUserAboutTemporaryLock(String userIdentifier, TemporaryLock lock, @Nullable String unlockToken,
                                             List<String> loggingInfos, long timeOfLatestAttempt, int consecutiveFailedAttempts) {
        // A null token is passed through to the builder, where it means the mail gets no unlock
        // button.
        var attackedUser = getUser(userIdentifier);
        if (attackedUser == null) {
            return;
        }
        var templateHolder = getTemplateHolder(attackedUser.getLanguage());
        var subject = templateHolder.prefixedSubject(TemplateMessageKey.BRUTEFORCE_USER_SUBJECT_LOCKED);
        queueNotificationForSending(createTemporaryLockTemplateData(templateHolder, attackedUser, lock, unlockToken,
                        templateHolder.formatDateTime(timeOfLatestAttempt), consecutiveFailedAttempts, AttackerInfo.fromLogInfos(loggingInfos)),
                attackedUser.getAddress(),
                subject);
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemporaryLockTemplateData(TemplateHolder templateHolder,
                                                                                                                  IUser attackedUser,
                                                                                                                  TemporaryLock lock,
                                                                                                                  @Nullable String unlockToken,
                                                                                                                  String formattedTimeOfAttack,
                                                                                                                  int consecutiveFailedAttempts,
                                                                                                                  AttackerInfo attackerInfo) {
        // There are three outcomes: a no-reset lock with or without an unlock button, or a
        // reset-liftable lock with a reset button whose body depends on expiry.
        var mainTitle = templateHolder.mainTitle(TemplateMessageKey.BRUTEFORCE_USER_MAIN_TITLE_LOCKED);

        // The no-reset body carries the formatted locked-until time as its second argument.
        if (!lock.liftableByPasswordReset()) {
            // locks that cannot be lifted by a password reset get no reset link
            var plainBody = templateHolder.mainBody(TemplateMessageKey.BRUTEFORCE_USER_MAIN_BODY_LOCKED_NO_RESET,
                    attackedUser.getUsername(),
                    templateHolder.formatDateTime(lock.lockedUntil().toEpochMilli()),
                    consecutiveFailedAttempts,
                    formattedTimeOfAttack,
                    attackerInfo.remoteAddress());
            // Without a token the mail is text only, so MailtextTypeData is used instead of the
            // button variant.
            if (unlockToken == null) {
                return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, MailtextTypeData.branded(plainBody));
            }
            // a token based unlock link is included if a token is given
            var unlockLink = configManagerAdapter.createRelativeLink("/unlock-account?token=" + unlockToken);
            // A failed link stops the mail: its failure becomes the failed side of the Either and
            // is returned in place of template data.
            if (Result.hasFailed(unlockLink)) {
                return Result.fail(Result.getFailure(unlockLink));
            }
            return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, MailtextButtonTypeData.branded(
                    plainBody, templateHolder.mainButton(unlockLink, TemplateMessageKey.BRUTEFORCE_USER_MAIN_BUTTON_UNLOCK)));
        }

        // The reset link is built before the body text, so a link failure returns early without
        // rendering any text.
        var resetLink = configManagerAdapter.createRelativeLink("/request-reset-password");
        if (Result.hasFailed(resetLink)) {
            return Result.fail(Result.getFailure(resetLink));
        }

        // Expiring locks show the locked-until time. The no-expiry key takes one argument fewer,
        // so its remaining arguments are username, attempt count, time and address.
        var body = lock.expires()
                ? templateHolder.mainBody(TemplateMessageKey.BRUTEFORCE_USER_MAIN_BODY_LOCKED,
                attackedUser.getUsername(),
                templateHolder.formatDateTime(lock.lockedUntil().toEpochMilli()),
                consecutiveFailedAttempts,
                formattedTimeOfAttack,
                attackerInfo.remoteAddress())
                : templateHolder.mainBody(TemplateMessageKey.BRUTEFORCE_USER_MAIN_BODY_LOCKED_NO_EXPIRY,
                attackedUser.getUsername(),
                consecutiveFailedAttempts,
                formattedTimeOfAttack,
                attackerInfo.remoteAddress());

        return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, MailtextButtonTypeData.branded(
                body, templateHolder.mainButton(resetLink, TemplateMessageKey.BRUTEFORCE_USER_MAIN_BUTTON_LOCKED)));
    }

    /**
     * Protected lookup: username first, email as the fallback, and null when both miss.
     */
    protected IUser getUser(String attemptedUser) {
        User user = findUserByUsername.findUserByUsername(attemptedUser);
        return user == null ? findUserByEmail.findUserByEmail(attemptedUser) : user;
    }

}
