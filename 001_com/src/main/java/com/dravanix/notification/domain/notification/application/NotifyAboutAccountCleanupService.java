/*
 * Builds and queues the mail telling a user that a cleanup action will be applied to their
 * account. The entry point resolves a language template from the user. It derives the localized
 * action name once for the subject. createTemplateData then builds a title and a plain text body
 * from the same name, the configured base URI and cleanupAfter. No timestamp is recorded on the
 * user, unlike the reminder service.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.val;

public class NotifyAboutAccountCleanupService extends BaseNotificationService {

  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_ACCOUNT_CLEANUP;

  public NotifyAboutAccountCleanupService(NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  /**
   * cleanupAfter is only handed on to the body text, so its unit and range are set by the
   * template, not by this code.
   */
  public void notifyAboutAccountCleanup(IUser user, int cleanupAfter, AccountCleanupAction type) {
    val templateHolder = getTemplateHolder(user.getLanguage());

    val mainTitleParameter =
        templateHolder.getLocalizedEnumMessage(
            TemplateMessageKey.ACCOUNTCLEANUP_ACTION, type.name());

    // The subject takes only the action name, and the day count appears only in the body.
    queueNotificationForSending(
        createTemplateData(templateHolder, cleanupAfter, type),
        user.getAddress(),
        templateHolder.prefixedSubject(mainTitleParameter));
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(TemplateHolder templateHolder, int cleanupAfter, AccountCleanupAction type) {

    // The name is recomputed here so createTemplateData works from its own arguments alone.
    val mainTitleParameter =
        templateHolder.getLocalizedEnumMessage(
            TemplateMessageKey.ACCOUNTCLEANUP_ACTION, type.name());

    val mainTitle = templateHolder.mainTitle(mainTitleParameter);

    val baseUri = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();

    // There is no early failure path, so any validation errors come from the holder's check of
    // title and body.
    return templateHolder.possibleTemplateDataAlreadyChecked(
        mainTitle,
        MailtextTypeData.from(templateHolder.mainBody(baseUri, mainTitleParameter, cleanupAfter)));
  }
}
