/*
 * Sender-side notice that some recipients of a share were not notified. The shared base class does
 * the work; this class only fixes the notification type and a button pointing at the share in the
 * outbox.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.server.persistence.user.IUserRepository;

public class NotifyAboutRecipientNotNotifiedService
    extends BaseNotifyAboutRecipientNotNotifiedService {

  public NotifyAboutRecipientNotNotifiedService(
      NotificationTemplating notificationTemplating, IUserRepository userRepository) {
    super(notificationTemplating, userRepository);
  }

  @Override
  protected NotificationType getNotificationType() {
    return NotificationType.NOTIFY_RECIPIENT_NOT_NOTIFIED;
  }

  @Override
  protected TemplateButtonData button(TemplateHolder templateHolder, String shareUuid) {
    return templateHolder.mainButton(
        configManagerAdapter.createRelativeLink("/secumails/outbox/" + shareUuid));
  }
}
