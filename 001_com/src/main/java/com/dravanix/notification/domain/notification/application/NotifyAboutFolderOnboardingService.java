/*
 * Invites a user who was onboarded into a folder to complete signup, naming who invited them and
 * the role granted. notifyAboutFolderOnboarding loads notification views for both the initiating
 * and the onboarded user. It localizes the role name in the onboarded user's language and queues
 * the mail to the onboarded user only. createTemplateData builds a signup button whose link
 * carries processTicketId as a parameter. It also builds a body with the inviter's label, the
 * recipient's own address, folder, role and the base URL.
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
import com.dravanix.util.LinkUtil;

import io.vavr.control.Either;

import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutFolderOnboardingService extends BaseNotificationService {

    private final FindUserByUuid findUserByUuid;

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_FOLDER_ONBOARDING;

    public NotifyAboutFolderOnboardingService(NotificationTemplating notificationTemplating, FindUserByUuid findUserByUuid) {
        super(notificationTemplating);
        this.findUserByUuid = findUserByUuid;
    }

    public void notifyAboutFolderOnboarding(
            UUID initiatingUserId,
            UUID onboardedUserId,
            String folderName,
            String roleName,
            String processTicketId
    ) {
        // Both lookups throw NoSuchElementException for a missing user, so nothing is queued and
        // the caller sees the failure. The initiating user is checked first, so when both are
        // missing only its id appears in the message.
        var initiatingUser = findUserByUuid
                .findNotificationViewByUuid(initiatingUserId.toString())
                .orElseThrow(() -> new NoSuchElementException("user [" + initiatingUserId + "] not found"));
        var onboardedUser = findUserByUuid
                .findNotificationViewByUuid(onboardedUserId.toString())
                .orElseThrow(() -> new NoSuchElementException("user [" + onboardedUserId + "] not found"));

        // Language comes from the onboarded user because they receive the mail; the initiating
        // user's language plays no part.
        var templateHolder = getTemplateHolder(onboardedUser.getLanguage());
        String localizedRoleName = templateHolder.getLocalizedEnumMessage(TemplateMessageKey.DATAROOM_ACCESS_ROLE, roleName);

        queueNotificationForSending(
                createTemplateData(
                        initiatingUser,
                        onboardedUser,
                        folderName,
                        localizedRoleName,
                        processTicketId,
                        templateHolder
                ),
                onboardedUser.getAddress(),
                templateHolder.prefixedSubject(folderName, localizedRoleName)
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final IUserRepository.UserNotificationView initiatingUser,
            final IUserRepository.UserNotificationView onboardedUser,
            final String folderName,
            final String roleName,
            final String processTicketId, TemplateHolder templateHolder)
    {
        // Map.of rejects a null processTicketId with a NullPointerException, so a missing ticket
        // fails here before anything is queued. The link result goes to mainButton without a
        // failure check.
        var mainButton = templateHolder.mainButton(
                configManagerAdapter.createRelativeLink(
                        LinkUtil.buildUriWithParameters(
                                "/dataroom-signup",
                                Map.of("processTicket", processTicketId)
                        )
                )
        );

        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(folderName, roleName),
                MailtextButtonTypeData.from(
                        templateHolder.mainBody(
                                initiatingUser.displayLabel(),
                                onboardedUser.getAddress(),
                                folderName,
                                roleName,
                                configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri().toString()
                        ),
                        mainButton
                )
        );
    }
}
