/*
 * Sends a user an email for the case where a password reset is not possible for an SSO account. It
 * picks the template holder by the user's language, builds template data with the username and a
 * link button, and queues the result for the user's address under the prefixed subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutNoPasswordResetPossibleForSSOService extends BaseNotificationService{

    /**
     * Lombok generates the protected getNotificationType() that selects the templates for this
     * notification. The field is assigned after the super constructor returns.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_NO_PASSWORD_RESET_POSSIBLE_FOR_SSO;

    public NotifyAboutNoPasswordResetPossibleForSSOService(NotificationTemplating notificationTemplating
    ){
        super(notificationTemplating);
    }

    /**
     * Template lookup comes first because both the template data and the subject are taken from
     * that holder.
     */
    public void notifyAboutNoPasswordResetPossibleForSSO(IUserRepository.UserNotificationView user){
        TemplateHolder templateHolder = getTemplateHolder(user.getLanguage());
        queueNotificationForSending(createTemplateData(templateHolder, user), user.getAddress(), templateHolder.prefixedSubject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder, IUserRepository.UserNotificationView user) {
        var mainHeader = templateHolder.mainTitle();
        // An empty relative path makes the button lead to the start location that
        // configManagerAdapter builds links from.
        var link = configManagerAdapter.createRelativeLink("");
        if (Result.hasFailed(link)) {
            // A failed link stops the build early. The cast requires the failure to be an
            // ArgumentRelatedValidationErrors, and any other type raises ClassCastException.
            return Result.fail((ArgumentRelatedValidationErrors) Result.getFailure(link));
        }
        // Combines the title with a body that holds the username and a button that holds the
        // checked link.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainHeader,
                MailtextButtonTypeData.from(templateHolder.mainBody(user.username()), templateHolder.mainButton(link))
        );
    }
}
