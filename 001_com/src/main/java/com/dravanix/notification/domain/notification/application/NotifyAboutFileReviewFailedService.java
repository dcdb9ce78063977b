/*
 * Mails each given recipient that a file failed review, with the file's details laid out as a
 * label/value table. notifyAboutFileReviewFailed creates a fresh TemplateHolder per recipient
 * without a language argument. It queues the data from createTemplateData with that holder's
 * prefixed subject. createTemplateData formats the upload instant in the holder's locale and the
 * server's default zone, and fills a sorted map from localized labels to values. It resolves
 * securityContent as a message key through the MessageSource, then wraps title, body, map and an
 * empty quote into one payload.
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

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.Getter;

import org.springframework.context.MessageSource;

public class NotifyAboutFileReviewFailedService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_FILE_REVIEW_FAILED;

    /**
     * Used only to turn the securityContent argument, which is a message key rather than display
     * text, into text in the holder's locale.
     */
    private final MessageSource messageSource;

    public NotifyAboutFileReviewFailedService(
            NotificationTemplating notificationTemplating,
            MessageSource messageSource)
    {
        super(notificationTemplating);
        this.messageSource = messageSource;
    }

    public void notifyAboutFileReviewFailed(
            Set<String> toRecipients,
            String userLabelFileId,
            String fileName,
            Instant uploadTime,
            String uploadedBy,
            String securityContent) 
    {
        // Each recipient gets its own holder and freshly built template data; an empty set sends
        // nothing, and an exception for one recipient stops the loop for the rest.
        for (String toRecipient : toRecipients) {
            var templateHolder = new TemplateHolder();
            queueNotificationForSending(
                    createTemplateData(templateHolder, userLabelFileId, fileName, uploadTime, uploadedBy, securityContent),
                    toRecipient,
                    templateHolder.prefixedSubject()
            );
        }
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final TemplateHolder templateHolder,
            final String userLabelFileId,
            final String fileName,
            final Instant uploadTime,
            final String uploadedBy,
            final String securityContent
    )
    {

        // withZone is required because an Instant carries no zone; without it the formatter cannot
        // resolve date and time fields and format throws. Using the system default zone makes the
        // shown time depend on the server's setting.
        var formattedUploadTime = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
                .withLocale(templateHolder.getLanguage())
                .withZone(ZoneId.systemDefault())
                .format(uploadTime);

        TextField mainTitle = templateHolder.mainTitle();
        TextField mainBody  = TextField.from(templateHolder.mainBody());

        // TreeMap orders rows by TextField's natural ordering, not by insertion, so the sequence
        // of puts below does not decide the display order. TextField must be Comparable, otherwise
        // even the first put throws ClassCastException.
        Map<TextField, TextField> mapList = new TreeMap<>();
        mapList.put(   // file id
                templateHolder.generalTextField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_FILEID),
                TextField.from(userLabelFileId));

        // File name and uploader go through fromPlainText while id, time and the resolved security
        // text use from, so the two groups are built by different TextField factories.
        mapList.put(   // filename
                templateHolder.generalTextField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_FILENAME),
                TextField.fromPlainText(fileName));

        mapList.put(   // upload time
                templateHolder.generalTextField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_UPLOAD_TIME),
                TextField.from(formattedUploadTime));

        mapList.put(   // upload by
                templateHolder.generalTextField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_UPLOADED_BY),
                TextField.fromPlainText(uploadedBy));

        // MessageSource.getMessage with no default throws NoSuchMessageException when the key has
        // no entry for the locale, which aborts this recipient and all later ones.
        mapList.put(   // security content
                templateHolder.generalTextField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_SECURITY_CONTENT),
                TextField.from(messageSource.getMessage(securityContent, null, templateHolder.getLanguage())));

        DetailsMap detailsMap = DetailsMap.from(mapList);

        // MailtextDetailsmapQuoteTypeData takes a quote, so an empty strongly escaped text is
        // passed because this mail has no quoted content.
        Quote quote = Quote.from(TextFieldStronglyEscaped.from(""));

        return templateHolder.possibleTemplateDataAlreadyChecked(
                mainTitle,
                MailtextDetailsmapQuoteTypeData.from(
                        mainBody,
                        detailsMap,
                        quote)
        );
    }
}
