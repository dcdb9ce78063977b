/*
 * Sends the onboarding notification for an end-to-end encrypted dataroom by handing every argument
 * to the shared onboarding logic, which runs with this class's notification type.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.persistence.user.IUserRepository.UserNotificationView;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutE2EEDataroomOnboardingService extends BaseDataroomOnboardingNotificationService {
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_E2EE_DATAROOM_ONBOARDING;

    public NotifyAboutE2EEDataroomOnboardingService(NotificationTemplating notificationTemplating, IProcessManager processManager) {
        super(notificationTemplating, processManager);
    }

    /**
     * Passes the arguments through unchanged. The only difference from other onboarding services
     * is the notification type from the getter above.
     */
    public void notifyAboutE2EEDataroomOnboarding(final String e2EEDataroomName, final IUser invitedUser, final UserNotificationView assignedBySecutransferUser, final String accessRoleName, final String processTicketUuid) {
        super.notifyAboutOnboarding(e2EEDataroomName, invitedUser, assignedBySecutransferUser, accessRoleName, processTicketUuid);
    }
}
