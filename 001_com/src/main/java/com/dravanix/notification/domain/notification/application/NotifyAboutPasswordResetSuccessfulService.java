/*
 * Confirms to a user that their password reset succeeded. The template holder follows the user's
 * language, createTemplateData fills in the username and a button pointing at the start location,
 * and the Either is queued for the user's address under the prefixed subject.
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

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutPasswordResetSuccessfulService extends BaseNotificationService{

    /**
     * Lombok generates the protected getter that picks this notification's templates.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_PASSWORD_RESET_SUCCESSFUL;

    public NotifyAboutPasswordResetSuccessfulService(NotificationTemplating notificationTemplating
    ){
        super(notificationTemplating);
    }

    /**
     * The template holder is obtained first because both the content and the subject depend on it.
     */
    public void notifyAboutPasswordResetSuccessful(IUser user){
        TemplateHolder templateHolder = getTemplateHolder(user.getLanguage());
        queueNotificationForSending(createTemplateData(templateHolder, user), user.getAddress(), templateHolder.prefixedSubject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder, IUser user) {
        var mainHeader = templateHolder.mainTitle();
        // An empty relative path gives a button leading to the start location, not to a particular
        // page.
        var link = configManagerAdapter.createRelativeLink("");
        if (Result.hasFailed(link)) {
            // A link failure ends the build, and the cast requires that failure to be an
            // ArgumentRelatedValidationErrors.
            return Result.fail((ArgumentRelatedValidationErrors) Result.getFailure(link));
        }
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainHeader,
                MailtextButtonTypeData.from(templateHolder.mainBody(user.getUsername()), templateHolder.mainButton(link))
        );
    }
}
