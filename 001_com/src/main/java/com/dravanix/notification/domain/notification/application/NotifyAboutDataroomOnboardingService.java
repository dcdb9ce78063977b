/*
 * Binds the shared dataroom onboarding logic to the onboarding notification type. The base class
 * does the work and gets the process manager through the constructor.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutDataroomOnboardingService extends BaseDataroomOnboardingNotificationService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_DATAROOM_ONBOARDING;

  public NotifyAboutDataroomOnboardingService(NotificationTemplating notificationTemplating, IProcessManager processManager) {
    super(notificationTemplating, processManager);
  }

  public void notifyAboutDataroomOnboarding(
      final String dataroomName,
      final IUser onboardedUser,
      final IUserRepository.UserNotificationView initiatingUser,
      final String accessRoleName,
      final String processTicketId) {
    // The onboarded user, the initiating user's view, the role name and the process ticket id go
    // to the base class unchanged, and the protected getter chooses the template.
    super.notifyAboutOnboarding(
        dataroomName, onboardedUser, initiatingUser, accessRoleName, processTicketId);
  }
}
