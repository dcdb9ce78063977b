/*
 * Sends a user an activation link. notifyAboutUserActivation picks the template by the user's
 * language and queues the result to the user's address under the prefixed subject.
 * createTemplateData reads the activation key from the user's properties and builds a relative
 * link carrying the user's UUID and that key. That link becomes the only button, under a fixed
 * title and body.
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

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutUserActivationService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_ACTIVATION_LINK;

    public NotifyAboutUserActivationService(
        NotificationTemplating notificationTemplating
    ) {
        super(notificationTemplating);
    }

    public void notifyAboutUserActivation(IUser user) {
        var selectedTemplateLanguage = user.getLanguage();
        var templateHolder = this.getTemplateHolder(selectedTemplateLanguage);
        this.queueNotificationForSending(
            this.createTemplateData(
                user,
                templateHolder),
            user.getAddress(),
            templateHolder.prefixedSubject());

    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
        IUser user,
        TemplateHolder templateHolder
    ) {
        // The key comes from the user property activation.key, so it has to be stored on the user
        // before this call.
        String activationLinkSuffix = user.getProperty("activation.key");
        TextField title = templateHolder.mainTitle();
        var relativeLinkResult = this.configManagerAdapter.createRelativeLink("/webui/activateUser.html?userUuid=" + user.getUuid() + "&key=" + activationLinkSuffix );
        // A failed link is returned as it is, which discards the title already built.
        if (Result.hasFailed(relativeLinkResult)) {
            return Result.fail(Result.getFailure(relativeLinkResult));
        }
        // The title and body take no placeholders here, so only the button depends on the user.
        return templateHolder.possibleTemplateDataAlreadyChecked(
            title,
            MailtextButtonTypeData.from(
                templateHolder.mainBody(),
                templateHolder.mainButton(relativeLinkResult)));
    }
}
