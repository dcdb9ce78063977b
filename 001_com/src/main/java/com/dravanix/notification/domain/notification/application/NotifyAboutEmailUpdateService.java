/*
 * Sends a user a mail whose button starts a server process identified by an auth key, in the
 * user's language and to the user's address. The link is built first, and if building it fails,
 * that failure is returned in the Either instead of building template data.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutEmailUpdateService extends BaseNotificationService {
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_EMAIL_UPDATE;

    public NotifyAboutEmailUpdateService(final NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    /**
     * Uses a plain template holder without a UTM override; the subject takes no arguments.
     */
    public void notifyAboutEmailUpdate(final IUser user, final String authKey) {
        final TemplateHolder templateHolder = new TemplateHolder(user.getLanguage());
        this.queueNotificationForSending(
                createTemplateData(
                        templateHolder,
                        authKey
                ),
                user.getAddress(),
                templateHolder.prefixedSubject()
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final String authKey
    ) {
        final TextField mainTitle = templateHolder.mainTitle();
        final Either<ArgumentRelatedValidationErrors, HttpReference> link = configManagerAdapter.createRelativeLink("/webui/startProcess.html?process=" + authKey);
        // Returns early so the button is only created from a link that was built successfully.
        if(Result.hasFailed(link)) return Result.fail(Result.getFailure(link));
        // Uses the overload without an info section type, unlike the dataroom and delivery
        // notifications.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainTitle,
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(),
                        templateHolder.mainButton(link)
                )
        );
    }
}
