/*
 * Builds and queues the warning mail that tells a user how many days remain before an account
 * cleanup action hits their account. The public entry point picks the user's language template,
 * derives the localized action name, and passes the template data, the user's address and a
 * subject to the inherited queueing step. It then stamps the time of the reminder on the user.
 * createTemplateData chooses between a plain text mail and a mail with a button. It chooses the
 * button form only when logging in can still prevent the action.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.config.type.AccountCleanupAction;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.val;

public class NotifyAboutAccountCleanupReminderService extends BaseNotificationService {

  /**
   * The type is exposed only through the protected getter, so the base class can select the
   * templates for this reminder.
   */
  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_ACCOUNT_CLEANUP_REMINDER;

  public NotifyAboutAccountCleanupReminderService(NotificationTemplating notificationTemplating) {
    super(notificationTemplating);
  }

  public void notifyAboutAccountCleanupReminder(
      IUser user, int remainingDays, AccountCleanupAction type, boolean preventableByLogin) {
    // Every later text comes from this holder, so title, body and subject all share the user's
    // language.
    val templateHolder = getTemplateHolder(user.getLanguage());

    val mainTitleParameter =
        templateHolder.getLocalizedEnumMessage(
            TemplateMessageKey.ACCOUNTCLEANUP_ACTION, type.name());

    queueNotificationForSending(
        createTemplateData(remainingDays, type, templateHolder, preventableByLogin),
        user.getAddress(),
        templateHolder.prefixedSubject(mainTitleParameter, remainingDays));

    // The stamp is written once the queue call returns, whether the Either holds template data or
    // validation errors, and it uses epoch milliseconds.
    user.setLastCleanupReminderSent(System.currentTimeMillis());
  }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
      createTemplateData(
          int remainingDays,
          AccountCleanupAction type,
          TemplateHolder templateHolder,
          boolean preventableByLogin) {

    // The action name is derived again here, so this method depends only on its arguments and can
    // build the same data without the public method.
    val mainTitleParameter =
        templateHolder.getLocalizedEnumMessage(
            TemplateMessageKey.ACCOUNTCLEANUP_ACTION, type.name());

    val mainTitle = templateHolder.mainTitle(remainingDays, mainTitleParameter);

    // With remainingDays 7 and preventableByLogin true, the body gets an extra sentence built from
    // 7 and the action name. With false, an empty field fills that slot, so mainBody always gets
    // four arguments.
    val mainBodyLoginToPrevent =
        preventableByLogin
            ? templateHolder.textField(
                TemplateMessageKey.MAIN_BODY_LOGIN_TO_PREVENT, remainingDays, mainTitleParameter)
            : TextField.empty();

    val mainBody =
        templateHolder.mainBody(
            configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri(),
            remainingDays,
            mainTitleParameter,
            mainBodyLoginToPrevent);

    // This branch needs no link, so no relative link is created and no link failure can happen.
    if (!preventableByLogin) {
      return templateHolder.possibleTemplateDataAlreadyChecked(
          mainTitle, MailtextTypeData.from(mainBody));
    }

    val registerLink = configManagerAdapter.createRelativeLink("");
    // A failed link ends the method early, and its failure becomes the left side of the Either, so
    // no partial mail with a missing button is built.
    if (Result.hasFailed(registerLink)) {
      return Result.fail((ArgumentRelatedValidationErrors) Result.getFailure(registerLink));
    }

    // The button is built from the same link that passed the failure check above.
    return templateHolder.possibleTemplateDataAlreadyChecked(
        mainTitle,
        MailtextButtonTypeData.from(mainBody, templateHolder.mainButton(registerLink)));
  }
}
