/*
 * Notifies a user who has no SECUpass yet that they were assigned to a SECUroom. The lookup and
 * sending logic comes entirely from the base access-received service. This class only supplies a
 * different notification type, which the base class reads through the protected getter, so the two
 * access-received variants can use different templates.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.manager.user.FindUserByUuid;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Notification service for the case, where a user was not yet onboarded to the SECUpass module and received a SECUroom assignment (invitation).
 * Still, the user does have access to the SECUroom assigned.
 */
public class NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService extends BaseNotifyAboutDataroomAccessReceivedService {
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType =  NotificationType.NOTIFY_E2EE_DATAROOM_ACCESS_RECEIVED_FOR_USER_WITHOUT_SECUPASS;

    public NotifyAboutE2eeDataroomAccessReceivedForUserWithoutSecupassService(final NotificationTemplating notificationTemplating, final FindUserByUuid findUserByUuid) {
        super(
                notificationTemplating,
                findUserByUuid
        );
    }

    /**
     * Forwards every argument unchanged to the base implementation; behaviour differs from the
     * SECUpass variant only through the notification type.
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
