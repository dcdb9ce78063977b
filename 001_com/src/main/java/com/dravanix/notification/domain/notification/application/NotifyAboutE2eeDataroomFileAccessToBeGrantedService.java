/*
 * Tells the inviting user that an invited user is waiting to be granted file access in a SECUroom.
 * Both users are loaded by uuid, and a missing one throws NoSuchElementException before anything
 * is queued. Unlike the grant notice, language and address come from the inviter. The parent type
 * is turned into a localized word that feeds the subject, title and body. The button link can
 * carry a preselected access role for the inviter to assign.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.e2ee.domain.secupass.model.InvitationType;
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
 * Notifies the inviting user (assignedByUserUuid) that the invited user (invitedUserUuid) is waiting to be
 * granted access to files of a SECUroom (parentUuid). The link in the notification leads the inviting user
 * to the SECUroom, optionally with the access role to be assigned.
 */
public class NotifyAboutE2eeDataroomFileAccessToBeGrantedService extends BaseNotificationService {

    /**
     * Read by the base class to select this notification's templates.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_E2EE_DATAROOM_FILE_ACCESS_APPROVAL_FOR_INVITER;

    protected final FindUserByUuid findUserByUuid;

    public NotifyAboutE2eeDataroomFileAccessToBeGrantedService(final NotificationTemplating notificationTemplating,
                                                               final FindUserByUuid findUserByUuid) {
        super(notificationTemplating);
        this.findUserByUuid = findUserByUuid;
    }

    /**
     * The inviter is resolved first and is both the language source and the recipient; the invited
     * user only contributes a display label.
     */
    public void notify(final UUID assignedByUserUuid,
                       final UUID invitedUserUuid,
                       final UUID parentUuid,
                       final String parentDisplayName,
                       final UUID assignedAccessRoleUuid,
                       final InvitationType parentType) {

        final UserNotificationView assignedBy = findUserByUuid
                .findNotificationViewByUuid(
                        assignedByUserUuid.toString()
                )
                .orElseThrow(() -> new NoSuchElementException("user [" + assignedByUserUuid + "] not found"));

        final UserNotificationView assignedTo = findUserByUuid
                .findNotificationViewByUuid(invitedUserUuid.toString())
                .orElseThrow(() -> new NoSuchElementException("user [" + invitedUserUuid + "] not found"));

        final TemplateHolder templateHolder = getTemplateHolder(assignedBy.getLanguage());
        // Builds the message key as "parenttype." plus the type's property key, so every
        // InvitationType needs a matching translation.
        final String parentTypeTranslated = templateHolder.message("parenttype." + parentType.getPropertyKey());
        this.queueNotificationForSending(
                createTemplateData(
                        assignedBy,
                        assignedTo,
                        parentUuid,
                        parentDisplayName,
                        parentTypeTranslated,
                        templateHolder,
                        assignedAccessRoleUuid
                ),
                assignedBy.getAddress(),
                templateHolder.prefixedSubject(parentDisplayName, parentTypeTranslated)
        );
    }

    /**
     * assignedAccessRoleUuid may be null; the other parameters are used as given.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final UserNotificationView assignedBy,
            final UserNotificationView assignedTo,
            final UUID parentUuid,
            final String parentDisplayName,
            final String parentTypeTranslated,
            final TemplateHolder templateHolder,
            final UUID assignedAccessRoleUuid
    ) {
        final TextField mainTitle = templateHolder.mainTitle(assignedTo.displayLabel(), parentDisplayName, parentTypeTranslated);

        final String baseText = "/securooms/dataroom/" + parentUuid + "?" + EventSource.INVITEE_READY_EMAIL.getParameter();
        // Without a role the link is just the base path. With a role X it becomes
        // "/securooms/dataroom/<parentUuid>?<event parameter>&assignedAccessRoleId=X", relying on
        // the base text already having a query.
        final String link = assignedAccessRoleUuid == null ? baseText : baseText + "&assignedAccessRoleId=" + assignedAccessRoleUuid;
        final TemplateButtonData actionButton = templateHolder.mainButton(
                configManagerAdapter.createRelativeLink(
                        link
                )
        );

        final URI baseUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();
        // The main body receives inviter label, parent name, invitee label, base URI and
        // translated parent type, in that positional order.
        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainTitle,
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(
                                assignedBy.displayLabel(),
                                parentDisplayName,
                                assignedTo.displayLabel(),
                                baseUri,
                                parentTypeTranslated
                        ),
                        actionButton
                ),
                InfoSectionDataType.DATAROOM
        );
    }
}
