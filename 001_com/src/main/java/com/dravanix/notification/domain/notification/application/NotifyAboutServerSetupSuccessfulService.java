/*
 * Sends the user a notification with a password-reset link after server setup.
 * notifyAboutServerSetupSuccess picks the template by the user's language. createTemplateData
 * builds a relative reset link from the given key and the user's e-mail, fills the body with the
 * user's address and the configured base URL, and attaches the link as the button. A failed link
 * result is passed on in place of template data, and the whole Either goes to
 * queueNotificationForSending under the unprefixed subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;

import io.vavr.control.Either;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutServerSetupSuccessfulService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_SERVER_SETUP_SUCCESS;

    public NotifyAboutServerSetupSuccessfulService(
        NotificationTemplating notificationTemplating
    ) {
        super(notificationTemplating);
    }

    public void notifyAboutServerSetupSuccess(
        IUser user,
        String passwordResetAuthenticationKey
    ) {
        var selectedTemplateLanguage = user.getLanguage();
        var templateHolder = this.getTemplateHolder(selectedTemplateLanguage);
        this.queueNotificationForSending(
            this.createTemplateData(user, passwordResetAuthenticationKey, templateHolder),
            user.getAddress(),
            templateHolder.subject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
        IUser user,
        String passwordResetAuthenticationKey,
        TemplateHolder templateHolder
    ) {
        // The e-mail goes into a query parameter, so it is URL-encoded as UTF-8: for example a+b@x
        // becomes a%2Bb%40x.
        String encodedEmail = URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8);
        var relativeLinkResult = this.configManagerAdapter.createRelativeLink(
            "/reset-password?processTicket=" + passwordResetAuthenticationKey + "&email=" + encodedEmail);
        // Without this early return the button would be built from a failed result, so the failure
        // is rewrapped as this method's Either type.
        if (Result.hasFailed(relativeLinkResult)) {
            return Result.fail(Result.getFailure(relativeLinkResult));
        }
        return templateHolder.possibleTemplateDataAlreadyChecked(
            templateHolder.mainTitle(),
            MailtextButtonTypeData.from(
                templateHolder.mainBody(
                    user.getAddress(),
                    this.configManagerAdapter.getBaseUrl()
                ),
                templateHolder.mainButton(relativeLinkResult)));
    }
}
