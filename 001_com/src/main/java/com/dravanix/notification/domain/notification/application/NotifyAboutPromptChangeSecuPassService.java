/*
 * Builds and queues a localized mail asking a user to change their SecuPass, with a body naming
 * the user and a button linking to the change page. notifyAboutPromptChangeSecuPass picks a
 * template holder for the user's language and hands it to createTemplateData. It then queues the
 * result for the user's address under the holder's prefixed subject. The notification type field,
 * exposed through a generated protected getter, tells the shared base which template set applies.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

public class NotifyAboutPromptChangeSecuPassService extends BaseNotificationService {
  @Getter(AccessLevel.PROTECTED)
  private final NotificationType notificationType = NotificationType.NOTIFY_PROMPT_CHANGE_SECUPASS;

    public NotifyAboutPromptChangeSecuPassService(final NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    public void notifyAboutPromptChangeSecuPass(final IUserRepository.UserNotificationView user) {
        final TemplateHolder templateHolder = getTemplateHolder(user.getLanguage());
        queueNotificationForSending(
            createTemplateData(user, templateHolder),
            user.getAddress(),
            templateHolder.prefixedSubject()
        );
    }

  Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
      final IUserRepository.UserNotificationView user,
      final TemplateHolder templateHolder) {
    final TextField title = templateHolder.mainTitle();

    final var relativeLink = configManagerAdapter.createRelativeLink("/change-secupass");
    // If the relative link cannot be built, the failure is returned as the Either's left side
    // instead of template data, so no title, body or button is assembled.
    if (Result.hasFailed(relativeLink)) {
      return Result.fail(Result.getFailure(relativeLink));
    }
    return templateHolder.possibleTemplateDataAlreadyChecked(
        title,
        MailtextButtonTypeData.from(
            templateHolder.mainBody(user.username()),
            templateHolder.mainButton(relativeLink)));
  }
}
