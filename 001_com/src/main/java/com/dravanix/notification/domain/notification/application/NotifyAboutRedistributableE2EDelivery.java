/*
 * Tells a share creator that a delivery to a named recipient may be redistributed, in a localized
 * mail with the recipient's name in the body and a button to the release-deliveries page. Both
 * public overloads reduce their inputs to a language, a target address and a recipient name, and
 * pass them to notify. notify chooses the template holder, builds the template data and queues it
 * under the prefixed subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IShareMember;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutRedistributableE2EDelivery extends BaseNotificationService {
  /**
   * Exposed through a protected getter so the shared base can pick the template set for this
   * notification.
   */
  @Getter(AccessLevel.PROTECTED) private final NotificationType notificationType =
      NotificationType.NOTIFY_REDISTRIBUTABLE_E2E_DELIVERY;

  public NotifyAboutRedistributableE2EDelivery(
      final NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  /**
   * Sends an email notifying the share creator that the delivery to the given recipient can be
   * redistributed.
   *
   * @param shareCreator a user with information about how to send them a notification
   * @param deliveryRecipient recipient who's entitled to redistribution
   */
  public void notifyAboutRedistributableE2EDelivery(
      final IUser shareCreator, final IShareMember deliveryRecipient) {
    notify(shareCreator.getLanguage(), shareCreator.getAddress(), deliveryRecipient.getName());
  }

  /**
   * Sends an email notifying the share creator that the delivery to the given recipient can be
   * redistributed.
   *
   * @param shareCreator a user with information about how to send them a notification.
   * @param deliveryRecipient the delivery recipient
   */
  public void notifyAboutRedistributableE2EDelivery(
      final IUserRepository.UserNotificationView shareCreator, final String deliveryRecipient) {
    // Unlike the IUser overload, the recipient arrives as a ready string and is passed through
    // unchanged.
    notify(shareCreator.getLanguage(), shareCreator.getAddress(), deliveryRecipient);
  }

  /**
   * Creates and queues the notification to be sent.
   *
   * @param language of the recipient
   * @param shareCreatorAddress to send to
   * @param deliveryRecipientName to include
   */
  private void notify(
      final String language,
      final String shareCreatorAddress,
      final String deliveryRecipientName) {
    // The holder is chosen from the creator's language, and the same holder supplies subject and
    // body, so both always share one language.
    final TemplateHolder templateHolder = getTemplateHolder(language);
    queueNotificationForSending(
        createTemplateData(deliveryRecipientName, templateHolder),
        shareCreatorAddress,
        templateHolder.prefixedSubject());
  }

  /**
   * Takes only the name and the holder, so the mail content can be built without queuing anything.
   */
  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
      final String deliveryRecipientName,
      final TemplateHolder templateHolder) {

    final var relativeLink = configManagerAdapter.createRelativeLink("/secumails/release-deliveries");
    // A failed link short-circuits: the failure is returned in place of template data, and no
    // title or button is built.
    if (Result.hasFailed(relativeLink)) {
      return Result.fail(Result.getFailure(relativeLink));
    }
    final TextField title = templateHolder.mainTitle();
    // The button carries the link result that was checked above.
    final TemplateButtonData button =
        templateHolder.mainButton(relativeLink);

    return templateHolder.possibleTemplateDataAlreadyChecked(title,
      MailtextButtonTypeData.from(templateHolder.mainBody(deliveryRecipientName),
          button));
  }
}
