/*
 * Warns a set of addresses that a share's review failed, listing the share uuid, sender,
 * recipients and a translated review result. notifyAboutReviewFailed queues one mail per address,
 * each with its own template holder created without a language. createTemplateData fills a sorted
 * details map plus a quote for the details-and-quote layout. The review result is a message key
 * resolved through the injected MessageSource in the holder's language.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.DetailsMap;
import com.dravanix.notification.domain.template.model.MailtextDetailsmapQuoteTypeData;
import com.dravanix.notification.domain.template.model.Quote;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.TextFieldStronglyEscaped;

import io.vavr.control.Either;

import java.util.Set;
import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.context.MessageSource;

public class NotifyAboutReviewFailedService extends BaseNotificationService {

  /**
   * Used only to turn the review result key into display text.
   */
  private final MessageSource messageSource;

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_REVIEW_FAILED;

  public NotifyAboutReviewFailedService(
      final NotificationTemplating notificationTemplating, MessageSource messageSource) {
    super(notificationTemplating);
    this.messageSource = messageSource;
  }

  public void notifyAboutReviewFailed(
      final Set<String> toMails,
      final String senderAddress,
      final String shareUuid,
      final String recipientString,
      final String reviewResult) {
    // An empty set queues nothing, and because the input is a set, no address gets the mail twice.
    for (final String toMail : toMails) {
      final var templateHolder = new TemplateHolder();
      queueNotificationForSending(
          createTemplateData(
              templateHolder, shareUuid, senderAddress, recipientString, reviewResult),
          toMail,
          templateHolder.prefixedSubject());
    }
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
      final TemplateHolder templateHolder,
      final String shareUuid,
      final String sender,
      final String recipientString,
      final String reviewResult) {
    final TextField title = templateHolder.mainTitle();
    final TextField body = TextField.from(templateHolder.mainBody());
    final var detailsMap =
        new TreeMap<TextField, TextField>();
    detailsMap.put(
        templateHolder.generalTextField(
            TemplateMessageKey.MAIN_BODY_DETAILSMAP_SHARE_UUID),
        TextField.from(shareUuid));
    detailsMap.put(
        templateHolder.generalTextField(
            TemplateMessageKey.MAIN_BODY_DETAILSMAP_SENT_BY),
        TextField.fromPlainText(sender));
    detailsMap.put(
        templateHolder.generalTextField(
            TemplateMessageKey.MAIN_BODY_DETAILSMAP_RECIPIENT),
        TextField.fromPlainText(recipientString));
    detailsMap.put(
        templateHolder.generalTextField(
            TemplateMessageKey.MAIN_BODY_DETAILSMAP_SECURITY_CONTENT),
        TextField.from(messageSource.getMessage(reviewResult, null, templateHolder.getLanguage())));
    return templateHolder.possibleTemplateDataAlreadyChecked(
        title,
        MailtextDetailsmapQuoteTypeData.from(
            body, DetailsMap.from(detailsMap), Quote.from(TextFieldStronglyEscaped.from(""))));
  }
}
