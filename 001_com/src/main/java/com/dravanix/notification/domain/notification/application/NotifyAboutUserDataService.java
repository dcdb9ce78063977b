/*
 * Sends a user a notification with their account details and a password-reset link.
 * notifyAboutUserData picks the template by the user's language and queues the result under the
 * unprefixed subject. createTemplateData builds the same reset link as the server-setup
 * notification, from the key and the URL-encoded e-mail. It then lays out a title naming the
 * server host, a details map holding the username, the body, the link button and an optional
 * expiry message.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.DetailsMap;
import com.dravanix.notification.domain.template.model.DetailsmapMailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutUserDataService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED) private final NotificationType notificationType = NotificationType.NOTIFY_USER_DATA;

    public NotifyAboutUserDataService(NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    public void notifyAboutUserData(
        IUser user,
        String passwordResetAuthenticationKey,
        long expirationTimeStamp
    ) {
        var selectedTemplateLanguage = user.getLanguage();
        var templateHolder = this.getTemplateHolder(selectedTemplateLanguage);
        this.queueNotificationForSending(
                this.createTemplateData(
                        user,
                        passwordResetAuthenticationKey,
                        templateHolder,
                        expirationTimeStamp),
                user.getAddress(),
                templateHolder.subject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            IUser user,
            String passwordResetAuthenticationKey,
            TemplateHolder templateHolder,
            long expirationTimeStamp) {

        // URL-encoding keeps characters such as + or & in the address from breaking the query:
        // a+b@x becomes a%2Bb%40x.
        String encodedEmail = URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8);
        var relativeLinkResult = this.configManagerAdapter.createRelativeLink("/reset-password?processTicket=" + passwordResetAuthenticationKey + "&email=" + encodedEmail);
        // The link is checked first, so a failure returns before any template part is built.
        if (Result.hasFailed(relativeLinkResult)) {
            return Result.fail(Result.getFailure(relativeLinkResult));
        }

        // Only the host part of the configured base URL is used, without scheme, port or path.
        TextField title = templateHolder.mainTitle(this.configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri().getHost());
        DetailsMap details = templateHolder.mainSubject(user.getUsername());
        TextField body = templateHolder.mainBody();
        TemplateButtonData button = templateHolder.mainButton(relativeLinkResult);
        // This defaults to an empty field, unlike the submit-ticket notification's single space.
        // It stays empty for any timestamp of 0 or below.
        TextField expirationMessage = TextField.empty();
        if (expirationTimeStamp > 0L) {
            expirationMessage = templateHolder.getExpirationMessage(expirationTimeStamp);
        }
        return templateHolder.possibleTemplateDataAlreadyChecked(
                title,
                DetailsmapMailtextButtonTypeData.from(
                        details,
                        body,
                        button,
                        expirationMessage));
    }
}
