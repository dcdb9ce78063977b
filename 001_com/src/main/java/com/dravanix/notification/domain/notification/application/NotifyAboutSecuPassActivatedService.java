/*
 * Builds and queues a plain text notification for a user. The template language comes from the
 * user, and the title and body are taken from the template with nothing filled in. The result goes
 * to the user's address under the prefixed subject. No link is built here, so there is no early
 * failure path before the template check.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * This class is responsible for notifying users about the successful activation of their SecuPass.
 */
public class NotifyAboutSecuPassActivatedService extends BaseNotificationService {

    /**
     * Lombok generates the protected getNotificationType() that the base class declares, and this
     * constant is its only value.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_SECUPASS_ACTIVATED;

    public NotifyAboutSecuPassActivatedService(
            NotificationTemplating notificationTemplating
    ) {
        super(notificationTemplating);
    }

    public void notifyAboutSecuPassActivated(
            IUser user
    ) {
        var selectedTemplateLanguage = user.getLanguage();
        var templateHolder = this.getTemplateHolder(selectedTemplateLanguage);
        this.queueNotificationForSending(
                this.createTemplateData(
                        templateHolder),
                user.getAddress(),
                templateHolder.prefixedSubject());

    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            TemplateHolder templateHolder
    ) {
        // The mail text layout holds only the body, with no button.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(),
                MailtextTypeData.from(
                        templateHolder.mainBody()));

    }
}
