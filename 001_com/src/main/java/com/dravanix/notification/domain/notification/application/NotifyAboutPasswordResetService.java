/*
 * Sends a user the password-reset email. The template holder follows the user's language, and
 * createTemplateData builds a button link that carries the reset key and the URL-encoded email.
 * The Either is queued for the user's address under the prefixed subject, and a failure to build
 * the link ends the template build early.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutPasswordResetService extends BaseNotificationService{

    /**
     * Lombok generates the protected getter that selects this notification's templates.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_PASSWORD_RESET;

    public NotifyAboutPasswordResetService(NotificationTemplating notificationTemplating
    ){
        super(notificationTemplating);
    }

    /**
     * passwordResetAuthenticationKey ends up in the link as the processTicket query value.
     */
    public void notifyAboutPasswordReset(IUser user, String passwordResetAuthenticationKey) {
        TemplateHolder templateHolder = getTemplateHolder(user.getLanguage());
        queueNotificationForSending(createTemplateData(user, passwordResetAuthenticationKey, templateHolder), user.getAddress(), templateHolder.prefixedSubject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(IUser user, String passwordResetAuthenticationKey, TemplateHolder templateHolder) {
        TextField mainHeader = templateHolder.mainTitle();
        String url = URLEncoder.encode(user.getEmail(), StandardCharsets.UTF_8);
        // Only the email is encoded, and the key is concatenated as given. With key k1 the path is
        // /reset-password?processTicket=k1&email=a%2Bb%40x.de.
        var link = configManagerAdapter.createRelativeLink("/reset-password?processTicket=" + passwordResetAuthenticationKey + "&email=" + url);
        if (Result.hasFailed(link)) {
            // Returns early when the link fails, which requires the failure to be an
            // ArgumentRelatedValidationErrors, otherwise the cast throws.
            return Result.fail((ArgumentRelatedValidationErrors) Result.getFailure(link));
        }
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainHeader,
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(user.getUsername()),
                        templateHolder.mainButton(link)
                )
        );
    }
}
