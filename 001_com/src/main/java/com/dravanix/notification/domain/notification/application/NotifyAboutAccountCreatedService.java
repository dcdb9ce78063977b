/*
 * Queues a welcome mail for a newly created account in the user's own language. The public method
 * resolves the template, builds the data, and hands it to the inherited queue together with the
 * user's address and a fixed subject. The body takes the configured base URI as a string and the
 * user's username. There are no branches, so the result depends only on the templates and the
 * configuration.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.val;

public class NotifyAboutAccountCreatedService extends BaseNotificationService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_ACCOUNT_CREATED;

  public NotifyAboutAccountCreatedService(NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  public void notifyAboutAccountCreated(final IUser user) {
    val templateHolder = getTemplateHolder(user.getLanguage());

    // The subject takes no arguments, so every user gets the same subject text in their language.
    queueNotificationForSending(
        createTemplateData(user, templateHolder), user.getAddress(), templateHolder.prefixedSubject());
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(final IUser user, final TemplateHolder templateHolder) {

    val mainTitle = templateHolder.mainTitle();

    val baseUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();

    // The base URI is turned into a string before it reaches the body, whereas the cleanup service
    // passes the URI object itself.
    return templateHolder.possibleTemplateDataAlreadyChecked(
        mainTitle, MailtextTypeData.from(templateHolder.mainBody(baseUri.toString(), user.getUsername())));
  }
}
