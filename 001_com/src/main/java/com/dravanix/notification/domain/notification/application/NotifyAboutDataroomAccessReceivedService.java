/*
 * Binds the shared dataroom access logic to the notification type for access received. All the
 * work is in the base class, which gets a user lookup by UUID through the constructor.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.server.manager.user.FindUserByUuid;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutDataroomAccessReceivedService
    extends BaseNotifyAboutDataroomAccessReceivedService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_DATAROOM_ACCESS_RECEIVED;

  public NotifyAboutDataroomAccessReceivedService(
      NotificationTemplating notificationTemplating, FindUserByUuid findUserByUuid) {
    super(notificationTemplating, findUserByUuid);
  }

  public void notifyAboutDataroomAccessReceived(
      UUID assignedBySecutransferUserId,
      UUID toSecutransferUserId,
      String dataroomName,
      UUID dataroomId,
      String accessRoleName) {
    // The arguments go to the base class unchanged and in the same order, and the protected
    // notificationType getter chooses the template.
    super.notify(
        assignedBySecutransferUserId,
        toSecutransferUserId,
        dataroomName,
        dataroomId,
        accessRoleName);
  }
}
