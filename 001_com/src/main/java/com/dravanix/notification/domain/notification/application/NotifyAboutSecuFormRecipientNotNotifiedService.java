/*
 * Recipient-not-notified notice for SecuForms. The shared base does the work; this class sets the
 * SecuForm notification type and a button built by the same helper the creator notice uses.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.server.persistence.user.IUserRepository;

public class NotifyAboutSecuFormRecipientNotNotifiedService
    extends BaseNotifyAboutRecipientNotNotifiedService {

  public NotifyAboutSecuFormRecipientNotNotifiedService(
      NotificationTemplating notificationTemplating, IUserRepository userRepository) {
    super(notificationTemplating, userRepository);
  }

  @Override
  protected NotificationType getNotificationType() {
    return NotificationType.NOTIFY_SECUFORM_RECIPIENT_NOT_NOTIFIED;
  }

  @Override
  protected TemplateButtonData button(TemplateHolder templateHolder, String secuFormUuid) {
    return RecipientNotNotifiedMailParts.secuFormRecipientsButton(templateHolder, configManagerAdapter,
        secuFormUuid);
  }
}
