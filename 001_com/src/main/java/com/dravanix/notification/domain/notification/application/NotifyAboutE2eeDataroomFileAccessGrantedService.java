/*
 * Tells a user that another user granted them access to files in a SECUroom. Both users are loaded
 * by uuid first, and a missing user aborts with NoSuchElementException before anything is queued.
 * The template language and the target address come from the user who received access.
 * createTemplateData builds a title and body from the subject and both users' display labels, plus
 * a button that links to the dataroom page.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.manager.notification.EventSource;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository.UserNotificationView;

import io.vavr.control.Either;

import java.net.URI;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Notifies a user (toSecutransferUserId) that another user (assignedBySecutransferUserId) has granted access
 * to files of a SECUroom.
 */

public class NotifyAboutE2eeDataroomFileAccessGrantedService extends BaseNotificationService {
    private final FindUserByUuid findUserByUuid;

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_E2EE_DATAROOM_FILE_ACCESS_GRANTED;

    public NotifyAboutE2eeDataroomFileAccessGrantedService(final NotificationTemplating notificationTemplating,
                                                           final FindUserByUuid findUserByUuid) {
        super(notificationTemplating);
        this.findUserByUuid = findUserByUuid;
    }

    /**
     * The recipient is looked up before the granting user, so a missing recipient is reported
     * first. The subject serves as both the mail subject and the main title.
     */
    public void notifyAboutFileAccessGranted(final UUID assignedBySecutransferUserId,
                                             final UUID toSecutransferUserId,
                                             final String subject,
                                             final UUID uuid) {
        final UserNotificationView assignedTo = findUserByUuid
                .findNotificationViewByUuid(toSecutransferUserId.toString())
                .orElseThrow(() -> new NoSuchElementException(
                        "user [" + toSecutransferUserId + "] not found")
                );

        final UserNotificationView assignedBy = findUserByUuid.findNotificationViewByUuid(assignedBySecutransferUserId.toString())
                .orElseThrow(() -> new NoSuchElementException(
                        "user [" + assignedBySecutransferUserId + "] not found")
                );
        // Uses the receiving user's language because the mail goes to that user's address.
        final TemplateHolder templateHolder = getTemplateHolder(assignedTo.getLanguage());
        this.queueNotificationForSending(
                createTemplateData(
                        assignedBy,
                        assignedTo,
                        subject,
                        uuid,
                        templateHolder
                ),
                assignedTo.getAddress(),
                templateHolder.prefixedSubject(subject)
        );
    }

    /**
     * Returns the result of the template holder's final check, so a failed relative link is
     * carried inside the Either rather than thrown.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final UserNotificationView assignedBy,
            final UserNotificationView assignedTo,
            final String subject,
            final UUID uuid,
            final TemplateHolder templateHolder
    ) {
        final TextField mainTitle = templateHolder.mainTitle(subject);
        // The link points to "/securooms/dataroom/<uuid>" with the KEYS_SHARED_EMAIL event-source
        // parameter as its query.
        final TemplateButtonData actionButton = templateHolder.mainButton(
                configManagerAdapter.createRelativeLink(
                        "/securooms/dataroom/" + uuid + "?" + EventSource.KEYS_SHARED_EMAIL.getParameter()
                )
        );
        final URI baseUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();

        // The order of the main body arguments is recipient label, granter label, subject, then
        // base URI; the template holder receives them in this order.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainTitle,
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(
                                assignedTo.displayLabel(),
                                assignedBy.displayLabel(),
                                subject,
                                baseUri
                        ),
                        actionButton
                ), InfoSectionDataType.DATAROOM
        );
    }

}
