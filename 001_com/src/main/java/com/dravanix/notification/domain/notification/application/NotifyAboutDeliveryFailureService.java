/*
 * Tells the sender of a mail that could not be delivered about the failure. The report goes back
 * to the failed mail's from address, and the body names its to address and the reason. The holder
 * is created without a user language, and the data goes to the daemon variant of the inherited
 * queue.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.IEmailNotification;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.val;

public class NotifyAboutDeliveryFailureService extends BaseNotificationService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_DELIVERY_FAILURE;

  public NotifyAboutDeliveryFailureService(NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  public void notifyAboutDeliveryFailure(final IEmailNotification failedEmail, final String reason) {
    // No recipient language is known here, so a default holder is used instead of
    // getTemplateHolder.
    val templateHolder = new TemplateHolder();

    // The daemon variant is used for this queue step, unlike the user-triggered services that call
    // queueNotificationForSending.
    queueNotificationForSendingDaemon(
        createTemplateData(templateHolder, failedEmail.getToAddress(), reason),
        failedEmail.getFromAddress(),
        templateHolder.prefixedSubject());
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(TemplateHolder templateHolder, final String toAddress, final String reason) {

    val mainTitle = templateHolder.mainTitle();

    // The failed mail's recipient appears only in the body. The report itself is addressed to that
    // mail's sender.
    return templateHolder.possibleTemplateDataAlreadyChecked(
        mainTitle, MailtextTypeData.from(templateHolder.mainBody(toAddress, reason)));
  }
}
