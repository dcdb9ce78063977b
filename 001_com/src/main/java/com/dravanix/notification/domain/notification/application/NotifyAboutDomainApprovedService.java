/*
 * Queues the mail confirming that a domain was approved. The caller passes the recipient and a
 * language string instead of a user object. The domain name fills both the subject and the body,
 * and the title is fixed. No user record is read or changed.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.val;

public class NotifyAboutDomainApprovedService extends BaseNotificationService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_DOMAIN_APPROVED;

  public NotifyAboutDomainApprovedService(final NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  public void notifyAboutDomainApproved(
      final String recipientEmail, final String language, final String domainName) {
    // The language comes straight from the caller, so any mapping or default is left to
    // getTemplateHolder.
    val templateHolder = getTemplateHolder(language);

    // The recipient address is used as given, without a lookup.
    queueNotificationForSending(
        createTemplateData(domainName, templateHolder),
        recipientEmail,
        templateHolder.prefixedSubject(domainName));
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(final String domainName, final TemplateHolder templateHolder) {

    val mainTitle = templateHolder.mainTitle();

    // The title takes no arguments, so the domain name appears only in the subject and the body.
    return templateHolder.possibleTemplateDataAlreadyChecked(
        mainTitle, MailtextTypeData.from(templateHolder.mainBody(domainName)));
  }
}
