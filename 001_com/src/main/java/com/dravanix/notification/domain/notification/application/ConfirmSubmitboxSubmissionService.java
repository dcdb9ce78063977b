/*
 * Confirms a submit box submission to the ticket's sender. confirmSubmitboxSubmission loads the
 * delivery's share info, builds a TemplateHolder tagged with the share's report-scope security
 * level, and queues a mail to the sender's email address. createTemplateData fills a details map
 * with the submit box name, date, file list, delivery uuid and ticket uuid. It adds a labelled
 * quote that holds the message body, or the encrypted notice for encrypted shares.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.info.IShareInfo;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.INode;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.DetailsMap;
import com.dravanix.notification.domain.template.model.DetailsmapQuoteWithLabelTypeData;
import com.dravanix.notification.domain.template.model.QuoteWithLabel;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.TextFieldStronglyEscaped;
import com.dravanix.server.manager.share.CreateShareInfo;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.util.ReportUtil;

import io.vavr.control.Either;

import java.util.Map;
import java.util.TreeMap;

import lombok.AccessLevel;
import lombok.Getter;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

/**
 * Service for confirming the receipt of files in a SubmitBox.
 */
@Service
public class ConfirmSubmitboxSubmissionService extends BaseNotificationService {

    private final IDeliveryShareRepository deliveryShareRepository;
    private final CreateShareInfo createShareInfo;

    /**
     * Lombok generates a protected getNotificationType() that returns this constant.
     */
    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_SUBMIT_CONFIRMATION;

    public ConfirmSubmitboxSubmissionService(NotificationTemplating notificationTemplating, IDeliveryShareRepository deliveryShareRepository, CreateShareInfo createShareInfo) {
        super(notificationTemplating);
        this.deliveryShareRepository = deliveryShareRepository;
        this.createShareInfo = createShareInfo;
    }

    /**
     * Queues the confirmation for the delivery and ticket for sending to the sender of the ticket.
     *
     * @param delivery             the delivery that is associated with the submitbox
     * @param ticket               The ticket used to submit to the submitbox
     */
    public void confirmSubmitboxSubmission(IDelivery delivery, ISubmitTicket ticket) {
        // The ticket's sender must be an IUser; any other sender makes this cast throw a
        // ClassCastException before anything is queued.
        final IUser organization = (IUser) ticket.getSender();

        // Looked up by delivery uuid; the share info built from it supplies the security level,
        // the date and the file list.
        final IDeliveryShare delShare = deliveryShareRepository.findByDeliveryUuid(delivery.getUuid());

        final IShareInfo shareInfo = createShareInfo.createShareInfo(delShare);

        // The raw level is converted to a report scope once and then used for the UTM suffix.
        final int securityLevel = ReportUtil.convertSecurityLevelToReportScope(shareInfo.getShare().getSecurityLevel());
        final TemplateHolder templateHolder = getTemplateHolder(organization.getLanguage(), securityLevel);

        queueNotificationForSending(
                createTemplateData(delivery, ticket, shareInfo, templateHolder),
                organization.getEmail(),
                templateHolder.prefixedSubject()
        );
    }

    /**
     * Example: with base UTM content X and scope 2, the links carry X followed by "-level2".
     */
    @NotNull
    TemplateHolder getTemplateHolder(String language, int securityLevel) {
        return new TemplateHolder(language) {
            @Override
            protected String utmContent() {
                return super.utmContent() + "-level" + securityLevel;
            }
        };
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(IDelivery delivery, ISubmitTicket ticket, IShareInfo shareInfo, TemplateHolder templateHolder) {
        // Only a level strictly above 20 counts as encrypted, and a missing share counts as not
        // encrypted.
        final boolean isEncrypted = shareInfo.getShare() != null && shareInfo.getShare().getSecurityLevel() > 20;

        final var title = templateHolder.mainTitle(ticket.getSubmitBox().getName());
        // A TreeMap without a comparator orders entries by the natural ordering of the keys. The
        // put order below therefore does not fix the display order, TextField keys must be
        // Comparable, and equal keys overwrite each other.
        final Map<TextField, TextField> details = new TreeMap<>();
        details.put(templateHolder.textField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_SUBMITBOX), templateHolder.textField(TemplateMessageKey.MAIN_BODY_DETAILSMAP_SUBMITBOXNAME, ticket.getSubmitBox().getName()));
        details.put(templateHolder.generalMainBodyDetailsMapDate(), TextField.from(shareInfo.getCreatedDateStringRepresentation()));
        putFileInfo(details, templateHolder, shareInfo);
        details.put(templateHolder.generalMainBodyDetailsMapDeliveryUuid(), TextField.from(delivery.getUuid()));
        details.put(templateHolder.generalMainBodyDetailsMapSubmitTicketUuid(), TextField.from(ticket.getUuid()));
        final var mapSection = DetailsMap.from(details);

        final var label = templateHolder.mainQuoteLabel();
        // Encrypted shares show the general encrypted notice in place of the message body.
        final TextFieldStronglyEscaped quoteText = isEncrypted
                ? TextFieldStronglyEscaped.from(templateHolder.generalMainBodyEncrypted())
                : TextFieldStronglyEscaped.from(delivery.getMessage().getBody());
        return templateHolder.possibleTemplateDataAlreadyChecked(
                title,
                DetailsmapQuoteWithLabelTypeData.from(
                        mapSection,
                        QuoteWithLabel.from(label, quoteText)
                )
        );
    }

    /**
     * Adds one entry keyed by the file-count text. Its value lists each child on its own line and
     * appends a formatted size for IFileNode children, e.g. a file node followed by another node
     * gives "name (size)\n" then "other\n".
     */
    private void putFileInfo(Map<TextField, TextField> details, TemplateHolder templateHolder, IShareInfo shareInfo) {
        final StringBuilder filesList = new StringBuilder();
        for (INode file : shareInfo.getChildren()) {
            filesList.append(file.getName());
            if (file instanceof IFileNode f) {
                filesList.append(" (").append(templateHolder.bytesToString(f.getContentLength())).append(")");
            }
            filesList.append("\n");
        }
        final TextField filesCount = templateHolder.generalMainBodyDetailsMapFiles(shareInfo.getFileCount());
        // The joined names go in as plain text, and every line, including the last, ends with a
        // newline.
        details.put(filesCount, TextField.fromPlainText(filesList.toString()));
    }
}
