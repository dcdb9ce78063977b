/*
 * Notifies a user who already has SECUpass that they were assigned to a SECUroom. All work is done
 * by the base access-received service; this class only fixes the notification type that the base
 * class reads through the protected getter.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.manager.user.FindUserByUuid;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Notification service for the case, where a user was already onboarded to the SECUpass module and received a SECUroom assignment.
 */
public class NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService extends BaseNotifyAboutDataroomAccessReceivedService {
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_E2EE_DATAROOM_ACCESS_RECEIVED_FOR_USER_WITH_SECUPASS;

    public NotifyAboutE2eeDataroomAccessReceivedForUserWithSecupassService(final NotificationTemplating notificationTemplating, final FindUserByUuid findUserByUuid) {
        super(
                notificationTemplating,
                findUserByUuid
        );
    }

    /**
     * Pure delegation with the same argument order. The override only pins the public signature
     * for this type.
     */
    @Override
    public void notify(final UUID assignedByUserUuid, final UUID invitedUserUuid, final String dataroomName, final UUID e2EEDataroomUuid, final String roleName) {
        super.notify(
                assignedByUserUuid,
                invitedUserUuid,
                dataroomName,
                e2EEDataroomUuid,
                roleName
        );
    }
}
