/*
 * Tells a user, given as a repository notification view, that their TFAvAA was reset, with a
 * button to the login page. notifyAboutTFAvAAReset picks the template by the view's language and
 * queues the data to the view's address under the prefixed subject. createTemplateData fills the
 * body with the base URL and the username, then adds a relative /login link as the button. A
 * failed link is returned in place of template data.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

public class NotifyAboutTFAvAAResetService extends BaseNotificationService {

    public NotifyAboutTFAvAAResetService(NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    /**
     * Overridden explicitly here, where the sibling services get the same protected getter from
     * Lombok.
     */
    @Override
    protected NotificationType getNotificationType() {
        return NotificationType.NOTIFY_TFAVAA;
    }

    public void notifyAboutTFAvAAReset(IUserRepository.UserNotificationView userData) {
        TemplateHolder templateHolder = getTemplateHolder(userData.getLanguage());

        queueNotificationForSending(createTemplateData(userData, templateHolder),
                                    userData.getAddress(),
                                    templateHolder.prefixedSubject());
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            IUserRepository.UserNotificationView userData, TemplateHolder templateHolder) {
        TextField title = templateHolder.mainTitle();
        // The body gets the whole base URL as a string, scheme and path included, followed by the
        // username.
        TextField body = templateHolder.mainBody(configManagerAdapter.getTemplateConfigData()
                                                                     .getBaseUrl()
                                                                     .getUri()
                                                                     .toString(), userData.username());

        var loginLink = configManagerAdapter.createRelativeLink("/login");
        // This check runs after the title and body are built, so a failing link only discards
        // them, and the failure is rewrapped unchanged.
        if (Result.hasFailed(loginLink)) {
            return Result.fail(Result.getFailure(loginLink));
        }

        return templateHolder.possibleTemplateDataAlreadyChecked(title,
                                                                 MailtextButtonTypeData.from(body,
                                                                                             templateHolder.mainButton(
                                                                                                     loginLink)));
    }
}
