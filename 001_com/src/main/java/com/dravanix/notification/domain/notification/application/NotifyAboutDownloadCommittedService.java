/*
 * Builds and queues the e-mail that tells a delivery's sender that a share of that delivery was
 * downloaded. The public entry point first rules out deliveries without a sender and forwarded
 * deliveries, which are recorded in a share extension. It then resolves share info and picks a
 * template holder from the sender's language and the share's security level. createTemplateData
 * turns delivery, share and download date into a details table plus a quoted message. Submit
 * shares get a layout without the download button, and high-security shares have their message
 * body replaced by a fixed text.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.info.IShareInfo;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IRecipient;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.notification.domain.notification.infrastructure.ProduceXDravanixHeaders;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.ButtonDetailsmapQuoteWithLabelAndSubjectTypeData;
import com.dravanix.notification.domain.template.model.DetailsMap;
import com.dravanix.notification.domain.template.model.DetailsmapQuoteWithLabelTypeData;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.QuoteWithLabel;
import com.dravanix.notification.domain.template.model.QuoteWithLabelAndSubject;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.TextFieldStronglyEscaped;
import com.dravanix.server.manager.share.CreateShareInfo;
import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.model.SubmitShare;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;
import com.dravanix.server.util.MessageUtil;
import com.dravanix.server.util.ReportUtil;

import io.vavr.control.Either;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.DOWNLOADCOMMITTED_MAIN_BODY_ENCRYPTED;
import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.DOWNLOADCOMMITTED_QUOTE_LABEL;
import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.MAIN_BODY_DETAILSMAP_DELIVERY_UUID;
import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.MAIN_BODY_DETAILSMAP_DOWNLOAD_DATE;
import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.MAIN_BODY_DETAILSMAP_FILES;
import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.MAIN_BODY_DETAILSMAP_RECIPIENT;
import static com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey.MAIN_BODY_DETAILSMAP_SENT_BY;

@Log4j2
@Service
public class NotifyAboutDownloadCommittedService extends BaseNotificationService {

    /**
     * Appended after every file name and then cut off once at the end, so "a.pdf" and "b.txt"
     * become "a.pdf, b.txt".
     */
    private static final String SHARED_FILES_SEPARATOR = ", ";
    private final ProduceXDravanixHeaders produceXDravanixHeaders;
    private final CreateShareInfo createShareInfo;
    /**
     * Read only to decide whether a delivery was forwarded and must be left to the originating
     * server.
     */
    private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;

    /**
     * Exposed through a protected getter and passed to the header producer, so every mail from
     * this service carries this type.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_DOWNLOAD_COMMITTED;

    public NotifyAboutDownloadCommittedService(
            final NotificationTemplating notificationTemplating,
            final CreateShareInfo createShareInfo,
            final ProduceXDravanixHeaders produceXDravanixHeaders,
            final IDeliveryShareExtensionRepository deliveryShareExtensionRepository
    ) {
        super(notificationTemplating);
        this.createShareInfo = createShareInfo;
        this.produceXDravanixHeaders = produceXDravanixHeaders;
        this.deliveryShareExtensionRepository = deliveryShareExtensionRepository;
    }

    /**
     * Uses the ticket's commit date as the download date shown in the details table.
     */
    public void notifyAboutDownloadCommitted(IDelivery delivery, IDeliveryShare deliveryShare, final IDownloadTicket downloadTicket) {
        notifyAboutDownloadCommitted(delivery, deliveryShare, downloadTicket.getCommitDate());
    }

    /**
     * Returns early without sending when there is no sender or the delivery is forwarded;
     * otherwise exactly one notification is queued to the sender's address.
     */
    public void notifyAboutDownloadCommitted(IDelivery delivery, IDeliveryShare deliveryShare, final Date deliveryShareDownloadDate) {
        if (delivery.getSender() == null) {
            log.warn("Sender of delivery [{}] does not exist and cannot be notified about committed download", delivery.getUuid());
            return;
        }
        // Runs after the sender check and before any template work, so no share info or templates
        // are resolved for skipped deliveries.
        if (isForwardedDeliveryHandledByOriginatingServer(delivery)) {
            log.info("Skipping local download-committed notification for forwarded delivery [{}]; the originating server notifies the actual sender", delivery.getUuid());
            return;
        }
        // The cast expects the sender to be an IUser; the null case was already handled above.
        IUser sender = (IUser) delivery.getSender();
        final IShareInfo shareInfo = createShareInfo.createShareInfo(deliveryShare);
        // The second argument is the report scope converted from the share's security level, not
        // the raw level; it ends up in the UTM content suffix.
        final TemplateHolder templateHolder = getTemplateHolder(sender.getLanguage(), ReportUtil.convertSecurityLevelToReportScope(shareInfo.getShare().getSecurityLevel()));

        // Prefers the recipient object's string form and falls back to the plain recipient e-mail
        // when no recipient object is attached.
        String toDisplay = delivery.getRecipient() != null ? delivery.getRecipient().toString() : delivery.getRecipientEmail();
        // For example, a template subject "Downloaded", a message subject "Report" and recipient
        // "R1" give "Downloaded - S: Report - R: R1" before the configured prefix is added.
        final String subject = templateHolder.subject() + " - S: " + delivery.getMessage().getSubject() + " - R: " + toDisplay;
        queueNotificationForSending(
                createTemplateData(
                        delivery,
                        deliveryShareDownloadDate,
                        shareInfo,
                        templateHolder
                ),
                sender.getAddress(), configManagerAdapter.createPrefixedSubject(subject),
                produceXDravanixHeaders.produceXDravanixHeaders(
                        shareInfo,
                        getNotificationType()
                )
        );
    }

    /**
     * Checks whether the delivery is marked as forwarded in its share extension; such deliveries are
     * notified by the originating server, not locally.
     */
    private boolean isForwardedDeliveryHandledByOriginatingServer(IDelivery delivery) {
        // A delivery with no extension record counts as not forwarded, so it is notified locally.
        return deliveryShareExtensionRepository.findByDeliveryUuid(delivery.getUuid())
                .map(DeliveryShareExtension::isForwardedDelivery)
                .orElse(false);
    }

    @NotNull
    TemplateHolder getTemplateHolder(final String language, final int securityLevel) {
        // Anonymous subclass that only changes the UTM content: a scope of 2 appends "-level2" to
        // the base value.
        return new TemplateHolder(language) {
            @Override
            protected String utmContent() {
                return super.utmContent() + "-level" + securityLevel;
            }
        };
    }

    /**
     * Security levels strictly above 20 hide the message body, so level 20 still shows it. The
     * returned Either comes from the template holder's final check.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
            final IDelivery delivery,
            final Date deliveryShareDownloadDate,
            final IShareInfo shareInfo,
            final TemplateHolder templateHolder
    ) {
        // message bodies of shares above security level 20 are not shown in the notification
        final boolean isMessageEncrypted = shareInfo.getShare() != null && shareInfo.getShare().getSecurityLevel() > 20;
        final TextField mainTitle = templateHolder.mainTitle(delivery.getRecipientEmail());
        final TextField quoteLabel = templateHolder.textField(DOWNLOADCOMMITTED_QUOTE_LABEL);
        final TextFieldStronglyEscaped subjectMainBodySecure = TextFieldStronglyEscaped.from(delivery.getMessage().getSubject());
        final TextFieldStronglyEscaped quote = createQuotedMessage(delivery, shareInfo, isMessageEncrypted, templateHolder);

        // The locale is built from the language code alone, and the date is formatted in short
        // date and time style using the JVM's default time zone.
        final DateFormat deliverySentDate = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale(templateHolder.getLanguage().getLanguage()));

        // A TreeMap orders the rows by TextField's natural ordering rather than by insertion
        // order.
        final TreeMap<TextField, TextField> detailsMapValues = new TreeMap<>();
        detailsMapValues.put(templateHolder.generalTextField(MAIN_BODY_DETAILSMAP_SENT_BY), TextField.fromPlainText(delivery.getSender().getName()));
        detailsMapValues.put(templateHolder.generalTextField(MAIN_BODY_DETAILSMAP_RECIPIENT), TextField.fromPlainText(delivery.getRecipientEmail()));
        detailsMapValues.put(templateHolder.generalTextField(MAIN_BODY_DETAILSMAP_DOWNLOAD_DATE), TextField.from(deliverySentDate.format(deliveryShareDownloadDate)));
        // The label receives the file count so it can be worded for one or several files; the
        // value is the comma-separated list of child names.
        detailsMapValues.put(templateHolder.generalTextField(MAIN_BODY_DETAILSMAP_FILES, shareInfo.getFileCount()), TextField.fromPlainText(createSharedFilesString(shareInfo)));
        detailsMapValues.put(templateHolder.generalTextField(MAIN_BODY_DETAILSMAP_DELIVERY_UUID), TextField.from(delivery.getUuid()));
        DetailsMap detailsMap = DetailsMap.from(detailsMapValues);

        final TemplateLayoutTypeData templateLayoutTypeData;
        // Submit shares get no download button and no subject line in the quote. All other shares
        // get a button linking to "/download/<delivery uuid>".
        if (!(shareInfo.getShare() instanceof SubmitShare)) {
            final Either<ArgumentRelatedValidationErrors, HttpReference> relativeDownloadLink = configManagerAdapter.createRelativeLink("/download/" + delivery.getUuid());
            final TemplateButtonData actionButton = templateHolder.mainButton(relativeDownloadLink);
            templateLayoutTypeData = ButtonDetailsmapQuoteWithLabelAndSubjectTypeData.from(
                    actionButton,
                    detailsMap,
                    QuoteWithLabelAndSubject.from(
                            quoteLabel,
                            subjectMainBodySecure,
                            quote
                    )
            );
        } else {
            templateLayoutTypeData = DetailsmapQuoteWithLabelTypeData.from(
                    detailsMap,
                    QuoteWithLabel.from(
                            quoteLabel,
                            quote
                    )
            );
        }
        // Tags the mail's info section as a delivery notification.
        return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, templateLayoutTypeData, InfoSectionDataType.DELIVERY);
    }

    /**
     * Always returns strongly escaped text: either the fixed encrypted-message notice or the
     * message body after its variables are replaced.
     */
    private TextFieldStronglyEscaped createQuotedMessage(final IDelivery delivery, final IShareInfo shareInfo, final boolean isMessageEncrypted, final TemplateHolder templateHolder) {
        IRecipient receiver = delivery.getRecipient();
        String deliveryUUID = delivery.getUuid();
        if (isMessageEncrypted) {
            TextField textField = templateHolder.textField(DOWNLOADCOMMITTED_MAIN_BODY_ENCRYPTED);
            return TextFieldStronglyEscaped.from(textField);

        } else {
            // The body's variables are filled from the delivery uuid, recipient, creation date,
            // security level and the configured base URL.
            return TextFieldStronglyEscaped.from(MessageUtil.replaceMessageVars(
                    deliveryUUID,
                    delivery.getMessage().getBody(),
                    receiver,
                    delivery.getCreatedDate(),
                    shareInfo.getShare().getSecurityLevel(),
                    configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri().toString()
            ));
        }
    }

    /**
     * Expects at least one child: with none, lastIndexOf returns -1 and substring throws
     * StringIndexOutOfBoundsException.
     */
    private String createSharedFilesString(final IShareInfo shareInfo) {
        StringBuilder csv = new StringBuilder();
        shareInfo.getChildren().forEach(node ->
                csv.append(node.getName()).append(SHARED_FILES_SEPARATOR)
        );
        // Cuts at the last separator, so the trailing ", " after the final name is dropped.
        return csv.substring(0, csv.lastIndexOf(SHARED_FILES_SEPARATOR));
    }
}
