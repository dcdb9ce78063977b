/*
 * Tells a SecuForm creator which recipients did not get their notification mail, in the given
 * language. The mail carries the form name, the recipient list, a reason text and a button to the
 * form's recipients. notifyAboutRecipientsNotNotified builds the holder from that language,
 * creates the content and queues it to the creator's address under the prefixed subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import java.util.Collection;

public class NotifyAboutSecuFormCreatorRecipientNotNotifiedService extends BaseNotificationService {

  public NotifyAboutSecuFormCreatorRecipientNotNotifiedService(final NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  /**
   * Supplies the notification type by a plain override, the same protected getter the other
   * services generate with Lombok.
   */
  @Override
  protected NotificationType getNotificationType() {
    return NotificationType.NOTIFY_SECUFORM_CREATOR_RECIPIENT_NOT_NOTIFIED;
  }

  public void notifyAboutRecipientsNotNotified(final String toAddress, final String language,
                                               final Collection<String> recipientsThatDidNotReceiveEmail,
                                               final String secuFormUuid, final String secuFormName) {
    final var templateHolder = getTemplateHolder(language);

    queueNotificationForSending(
            createTemplateData(templateHolder, recipientsThatDidNotReceiveEmail, secuFormUuid, secuFormName),
            toAddress,
            templateHolder.prefixedSubject()
    );
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(final TemplateHolder templateHolder,
                                                                                                   final Collection<String> recipientsThatDidNotReceiveEmail,
                                                                                                   final String secuFormUuid, final String secuFormName) {

    // The body joins three parts in order: the form name as plain text, the recipient list under
    // the recipients key, and the fixed reason text.
    final MailtextButtonTypeData buttonData = MailtextButtonTypeData.from(
            TextField.from(
                    templateHolder.mainBody(TextField.fromPlainText(secuFormName)),
                    templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_RECIPIENTS,
                            RecipientNotNotifiedMailParts.recipientList(recipientsThatDidNotReceiveEmail)),
                    templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_REASON)
            ),
            RecipientNotNotifiedMailParts.secuFormRecipientsButton(templateHolder, configManagerAdapter, secuFormUuid)
    );

    return templateHolder.possibleTemplateDataAlreadyChecked(
            templateHolder.mainTitle(),
            buttonData
    );
  }
}
