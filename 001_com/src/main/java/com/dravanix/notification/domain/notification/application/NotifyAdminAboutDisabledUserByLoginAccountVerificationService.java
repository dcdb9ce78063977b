/*
 * Alerts administrators when login account verification disables or temporarily locks a user. Both
 * public methods build the remote address from the servlet request through Spring Security's
 * WebAuthenticationDetails and format the latest failure time once. They then loop over
 * getRecipientList and queue one mail per recipient, rendered in that recipient's language.
 * Recipients are the users matching a configured address list, or the "admin" user when the list
 * is empty. There is no enabled switch, opt-out check or return value, unlike the brute-force
 * administrator service.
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
import com.dravanix.server.info.AuthenticationFailureInfo;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.TemporaryLock;
import com.dravanix.server.model.User;
import com.dravanix.util.DateTimeUtil;

import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import org.springframework.security.web.authentication.WebAuthenticationDetails;

public class NotifyAdminAboutDisabledUserByLoginAccountVerificationService extends BaseNotificationService {

    @Getter(onMethod_ = @Override)
    private final NotificationType notificationType = NotificationType.NOTIFY_LOGIN_ACCOUNT_VERIFICATION_EMAIL_USER_DISABLED_ADMIN;

    private final FindUserByEmail findUserByEmail;
    private final FindUserByUsername findUserByUsername;
    private final LoadConfigService loadConfigService;

    public NotifyAdminAboutDisabledUserByLoginAccountVerificationService(NotificationTemplating notificationTemplating,
                                                                         FindUserByEmail findUserByEmail,
                                                                         FindUserByUsername findUserByUsername,
                                                                         LoadConfigService loadConfigService) {
        super(notificationTemplating);
        this.findUserByEmail = findUserByEmail;
        this.findUserByUsername = findUserByUsername;
        this.loadConfigService = loadConfigService;
    }

    public void notifyAdminAboutDisabledUser(HttpServletRequest request, IUser user, AuthenticationFailureInfo authenticationFailureInfo, int noOfAttemptsSolve) {
        // Built from the request once, before the loop, so every recipient sees the same remote
        // address.
        WebAuthenticationDetails details = new WebAuthenticationDetails(request);
        String attackTime = DateTimeUtil.getDateTime(authenticationFailureInfo.getTimeOfLatestAuthFailure());
        // An empty recipient list sends nothing, and the caller is not told.
        getRecipientList().forEach(recipient -> {
            TemplateHolder templateHolder = getTemplateHolder(recipient.getLanguage());
            // Uses the template's default prefixed subject, while the locked variant passes
            // SUBJECT_LOCKED; the Either from createTemplateData is handed on unchecked.
            queueNotificationForSending(createTemplateData(templateHolder, user, attackTime, noOfAttemptsSolve, details), recipient.getEmail(), templateHolder.prefixedSubject());
        });
    }

    /**
     * Notifies the configured administrators that the account of {@code user} has been temporarily locked because too
     * many wrong login attempts occurred.
     */
    public void notifyAdminAboutLockedUser(HttpServletRequest request, IUser user, AuthenticationFailureInfo authenticationFailureInfo, int noOfAttemptsSolve, TemporaryLock lock) {
        WebAuthenticationDetails details = new WebAuthenticationDetails(request);
        String attackTime = DateTimeUtil.getDateTime(authenticationFailureInfo.getTimeOfLatestAuthFailure());
        getRecipientList().forEach(recipient -> {
            TemplateHolder templateHolder = getTemplateHolder(recipient.getLanguage());
            queueNotificationForSending(createLockedTemplateData(templateHolder, user, attackTime, noOfAttemptsSolve, details, lock),
                    recipient.getEmail(), templateHolder.prefixedSubject(TemplateMessageKey.SUBJECT_LOCKED));
        });
    }

    /**
     * Protected so a subclass can replace how recipients are chosen. Configured addresses are
     * resolved to User objects because callers read both language and email from the User.
     */
    protected List<User> getRecipientList() {
        String[] destinations = loadConfigService.loadValueStringArray("dravanix.account.verification.email.on.login.notification.mails");

        if (destinations.length == 0) {
            User admin = findUserByUsername.findUserByUsername("admin");
            // A missing admin account gives an empty list, so the callers send nothing.
            return admin == null ? List.of() : List.of(admin);
        } else {
            // map the configured mail addresses to users
            return findUserByEmail.findUsersByEmails(Arrays.asList(destinations));
        }
    }

    /**
     * Body arguments follow the order username, time, remote address, attempt count, base URL, and
     * must match the placeholders of the default body.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder, IUser userToVerify, String attackTime, int noOfAttemptsSolve, WebAuthenticationDetails details) {
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(),
                MailtextTypeData.branded(
                        templateHolder.mainBody(userToVerify.getUsername(),
                                attackTime,
                                details.getRemoteAddress(),
                                noOfAttemptsSolve,
                                configManagerAdapter.getBaseUrl())));
    }

    /**
     * An expiring lock picks the reset or no-reset key, depending on liftableByPasswordReset, and
     * adds the locked-until time formatted in the recipient's language. A non-expiring lock always
     * uses MAIN_BODY_LOCKED_NO_EXPIRY with one argument fewer.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createLockedTemplateData(TemplateHolder templateHolder, IUser userToVerify, String attackTime, int noOfAttemptsSolve, WebAuthenticationDetails details, TemporaryLock lock) {
        TextField mainTitle = templateHolder.mainTitle(TemplateMessageKey.MAIN_TITLE_LOCKED);
        TemplateMessageKey bodyTemplate = lock.liftableByPasswordReset() ? TemplateMessageKey.MAIN_BODY_LOCKED : TemplateMessageKey.MAIN_BODY_LOCKED_NO_RESET;
        TextField mainBody = lock.expires()
                ? templateHolder.mainBody(bodyTemplate,
                userToVerify.getUsername(),
                attackTime,
                details.getRemoteAddress(),
                noOfAttemptsSolve,
                configManagerAdapter.getBaseUrl(),
                templateHolder.formatDateTime(lock.lockedUntil().toEpochMilli()))
                : templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_LOCKED_NO_EXPIRY,
                userToVerify.getUsername(),
                attackTime,
                details.getRemoteAddress(),
                noOfAttemptsSolve,
                configManagerAdapter.getBaseUrl());

        return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, MailtextTypeData.branded(mainBody));
    }

}
