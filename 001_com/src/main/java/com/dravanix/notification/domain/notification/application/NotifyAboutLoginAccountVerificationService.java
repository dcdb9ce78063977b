/*
 * Mails a user the verification code for their login account. notifyAboutLoginAccountVerification
 * builds a TemplateHolder in the user's language, and createTemplateData puts the code into a
 * text-only body under a fixed title. The prefixed subject comes from the same holder, so the
 * subject and body languages always agree.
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

public class NotifyAboutLoginAccountVerificationService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_LOGIN_ACCOUNT_VERIFICATION_EMAIL;

    public NotifyAboutLoginAccountVerificationService(NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    public void notifyAboutLoginAccountVerification(IUser user, String verificationCode) {
        // The holder is built with its constructor rather than getTemplateHolder, as in the Entra
        // and review-failed services.
        var templateHolder = new TemplateHolder(user.getLanguage());
        queueNotificationForSending(
                createTemplateData(templateHolder, verificationCode),
                user.getAddress(),
                templateHolder.prefixedSubject()
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final String verificationCode
    ) {
        // The verification code is the only dynamic value; it goes unchanged into mainBody and
        // never into the title or subject.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(),
                MailtextTypeData.from(templateHolder.mainBody(verificationCode))
        );
    }
}
