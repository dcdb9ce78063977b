/*
 * Sends one localized notice to a single recipient that a client secret expires on a given date.
 * execute builds a TemplateHolder for the given language and hands it to createTemplateData for
 * the title and body. It then queues the result with the same holder's subject and an empty set as
 * the third argument. createTemplateData reads the template base URL from configManagerAdapter,
 * formats the date in the holder's locale and logs the event with the recipient masked before
 * building the data.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.util.LogMaskingUtil;

import io.vavr.control.Either;

import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class NotifyAboutEntraSecretExpirationService extends BaseNotificationService {

    public NotifyAboutEntraSecretExpirationService(NotificationTemplating notificationTemplating) {
        super(notificationTemplating);
    }

    @Override
    protected NotificationType getNotificationType() {
        return NotificationType.NOTIFY_ABOUT_ENTRA_SECRET_EXPIRATION;
    }

    public void execute(final String toRecipient, final String language, final LocalDate expiresOn) {
        // One TemplateHolder feeds both the template data and the subject, so body and subject are
        // always in the same language.
        final var templateHolder = new TemplateHolder(language);
        queueNotificationForSending(
                createTemplateData(templateHolder, toRecipient, expiresOn),
                toRecipient,
                Set.of(),
                templateHolder.subject()
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final String toRecipient,
            final LocalDate expiresOn
    ) {
        final URI baseUrl = configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri();
        // FormatStyle.LONG spells the month out in words in the holder's locale, so the same date
        // reads differently per language; the result is plain text passed into mainBody.
        final String formattedDate = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG)
                .withLocale(templateHolder.getLanguage())
                .format(expiresOn);

        // Only the masked form of the address reaches the log, while the raw toRecipient still
        // goes into the mail body through mainBody.
        log.info("The Entra client secret expires on {}. Notifying {}", expiresOn, LogMaskingUtil.anonymizeEmail(toRecipient));

        return templateHolder.possibleTemplateDataAlreadyChecked(
                templateHolder.mainTitle(),
                MailtextTypeData.from(templateHolder.mainBody(toRecipient, baseUrl, formattedDate))
        );
    }
}
