/*
 * Tells a user that they were granted a role on a folder, with a button that opens that folder.
 * notifyAboutFolderAccessReceived looks up the user's notification view by UUID and stops with a
 * warning if the user is gone. Otherwise it builds a TemplateHolder in the user's language and
 * localizes the role name once. That localized name feeds the subject, title and body through
 * createTemplateData, which also builds the folder link via configManagerAdapter.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import java.util.Optional;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class NotifyAboutFolderAccessReceivedService extends BaseNotificationService {

    private final FindUserByUuid findUserByUuid;

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_FOLDER_ACCESS_RECEIVED;

    public NotifyAboutFolderAccessReceivedService(NotificationTemplating notificationTemplating, FindUserByUuid findUserByUuid) {
        super(notificationTemplating);
        this.findUserByUuid = findUserByUuid;
    }

    public void notifyAboutFolderAccessReceived(
            UUID secutransferUserId,
            String folderName,
            UUID folderId,
            String accessRoleName
    ) {
        Optional<IUserRepository.UserNotificationView> invitedUserOpt =
                findUserByUuid.findNotificationViewByUuid(secutransferUserId.toString());

        // A vanished recipient is treated as normal here: the method logs and returns instead of
        // throwing, unlike the onboarding service, which throws for a missing user.
        if (invitedUserOpt.isEmpty()) {
            log.warn(
                    "Skipping folder access-received mail for folder [{}]: recipient [{}] no longer exists",
                    folderId,
                    secutransferUserId
            );
            return;
        }

        var invitedUser = invitedUserOpt.get();

        var templateHolder = getTemplateHolder(invitedUser.getLanguage());
        // The raw accessRoleName is used as a key under DATAROOM_ACCESS_ROLE. From here on only
        // the translated text is passed along, so createTemplateData's accessRoleName parameter
        // already holds localized text.
        String localizedAccessRoleName = templateHolder.getLocalizedEnumMessage(TemplateMessageKey.DATAROOM_ACCESS_ROLE, accessRoleName);

        queueNotificationForSending(
                createTemplateData(invitedUser, folderName, folderId, localizedAccessRoleName, templateHolder),
                invitedUser.getAddress(),
                templateHolder.prefixedSubject(localizedAccessRoleName, folderName)
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final IUserRepository.UserNotificationView invitedUser,
            final String folderName,
            final UUID folderId,
            final String accessRoleName,
            final TemplateHolder templateHolder
    ) {
        // The path is "/securooms/dataroom/" followed by the folder UUID's string form. The
        // createRelativeLink result goes to mainButton without a failure check, unlike the
        // licence-limit service, which checks it first.
        var mainButton = templateHolder.mainButton(
                configManagerAdapter.createRelativeLink("/securooms/dataroom/" + folderId)
        );

        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(accessRoleName, folderName),
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(invitedUser.displayLabel(), accessRoleName, folderName),
                        mainButton
                )
        );
    }
}
