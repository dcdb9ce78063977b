/*
 * Builds and queues the email that tells a delivery's recipient a new delivery has arrived. notify
 * loads the delivery's share info and may create a sign-up ticket token. It then resolves the
 * recipient's language and the originator, and passes the result of createTemplateData to
 * queueNotificationForSendingWithSpoofing together with a prefixed subject and the headers.
 * createTemplateData assembles a title, the quoted subject and body, a download or show-message
 * button, an expiration note and, when the share has files, an attachment section. The share's
 * security level decides whether the body is replaced by encrypted notices and whether attachment
 * details are hidden.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.info.IShareInfo;
import com.dravanix.model.IDelivery;
import com.dravanix.model.INode;
import com.dravanix.model.ISender;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.infrastructure.ProduceXDravanixHeaders;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.AttachmentData;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.MailtextQuoteWithSubjectButtonAttachmentTypeData;
import com.dravanix.notification.domain.template.model.MailtextQuoteWithSubjectButtonTypeData;
import com.dravanix.notification.domain.template.model.QuoteWithSubject;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.TextFieldStronglyEscaped;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProcessTickets;
import com.dravanix.secumails.domain.delivery.application.DeliverySignUpProofPolicy;
import com.dravanix.server.manager.share.CreateShareInfo;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.util.MessageUtil;
import com.dravanix.server.util.ReportUtil;

import io.vavr.control.Either;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract superclass for services that notify a recipient about a new delivery.
 */
abstract class BaseNotifyAboutNewDeliveryService extends BaseNotificationService {
    /**
     * Builds the headers of the queued mail from the share info and the value of
     * getNotificationType; subclasses can use it too.
     */
    protected final ProduceXDravanixHeaders produceXDravanixHeaders;
    protected final IDeliveryShareRepository deliveryShareRepository;
    protected final CreateShareInfo createShareInfo;
    protected final IUserRepository userRepository;

    /**
     * Used only by createDeliverySignUpTokenIfRequired; the ticket it creates is turned into a
     * string that becomes the last segment of the download link.
     */
    private final DeliverySignUpProcessTickets deliverySignUpProcessTickets;
    /**
     * Gates ticket creation: when isRequired returns false, no token is created and the link has
     * no token segment.
     */
    private final DeliverySignUpProofPolicy deliverySignUpProofPolicy;

    protected BaseNotifyAboutNewDeliveryService(NotificationTemplating notificationTemplating, ProduceXDravanixHeaders produceXDravanixHeaders, IDeliveryShareRepository deliveryShareRepository, CreateShareInfo createShareInfo, IUserRepository userRepository, DeliverySignUpProcessTickets deliverySignUpProcessTickets, DeliverySignUpProofPolicy deliverySignUpProofPolicy) {
        super(notificationTemplating);
        this.produceXDravanixHeaders = produceXDravanixHeaders;
        this.deliveryShareRepository = deliveryShareRepository;
        this.createShareInfo = createShareInfo;
        this.userRepository = userRepository;
        this.deliverySignUpProcessTickets = deliverySignUpProcessTickets;
        this.deliverySignUpProofPolicy = deliverySignUpProofPolicy;
    }

    /**
     * Notify Recipient about received new delivery
     *
     * @param delivery delivery that was received
     */
    public void notify(IDelivery delivery) {
        // The share info is built once and passed to every later step, so the token, the template
        // and the headers all see the same share state.
        final IShareInfo shareInfo = createShareInfo.createShareInfo(deliveryShareRepository.findByDeliveryUuid(delivery.getUuid()));

        // Null unless the policy requires proof and the recipient and share qualify; see
        // createDeliverySignUpTokenIfRequired.
        String ticketToken = createDeliverySignUpTokenIfRequired(delivery, shareInfo);

        final User originator;
        // A sender that is not a User is wrapped in a new User built from its address, which is
        // passed for both constructor arguments, so the queueing call always receives a User as
        // originator.
        if (delivery.getOriginatorOrSender() instanceof User user)
            originator = user;
        else
            originator = new User(delivery.getOriginatorOrSender().getAddress(), delivery.getOriginatorOrSender().getAddress());

        // Null when the repository returns no language for the recipient address;
        // createTemplateData then falls back to the delivery's own language.
        final String lang = userRepository.findLanguageByAddressIfHasLoggedIn(delivery.getRecipient().getAddress()).orElse(null);
        // Both branches end in the four-argument createTemplateData, because the three-argument
        // form just passes a null token, which leaves the token segment off the link.
        queueNotificationForSendingWithSpoofing(
                (ticketToken == null) ? createTemplateData(delivery, shareInfo, lang) : createTemplateData(delivery, shareInfo, lang, ticketToken),
                delivery.getRecipient().getAddress(),
                configManagerAdapter.createPrefixedSubject(delivery.getMessage().getSubject()),
                produceXDravanixHeaders.produceXDravanixHeaders(shareInfo, getNotificationType()),
                originator
        );
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(IDelivery delivery, IShareInfo shareInfo, String lang) {
        return createTemplateData(delivery, shareInfo, lang, null);
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(IDelivery delivery, IShareInfo shareInfo, String lang, String token) {
        // Example: lang null with a delivery language of "de" gives "de", while lang "en" takes
        // precedence over the delivery's language.
        final String langFromTemplate = Optional.ofNullable(lang).orElse(delivery.getLanguage());
        // The anonymous holder appends "-level" and the report scope of the share's security level
        // to the inherited UTM content, so the links in this mail carry the level.
        final TemplateHolder templateHolder = new TemplateHolder(langFromTemplate) {
            @Override
            protected String utmContent() {
                final String baseVal = super.utmContent();
                return baseVal + "-level" + ReportUtil.convertSecurityLevelToReportScope(shareInfo.getShare().getSecurityLevel());
            }
        };
        // Only a level strictly above 20 counts as encrypted, and a missing share counts as not
        // encrypted.
        final boolean isEncrypted = shareInfo.getShare() != null && shareInfo.getShare().getSecurityLevel() > 20;
        final boolean hasFiles = shareInfo.getFileCount() > 0;
        // Hiding needs both the config switch and a level of at least 20. Level 20 therefore hides
        // attachment details without being treated as encrypted, level 30 does both and level 10
        // does neither.
        final boolean shouldHideDeliveryAttachments = configManagerAdapter.getHideAttachmentsEnabled()
                && shareInfo.getShare().getSecurityLevel() >= 20;
        // Example: uuid "abc" with token "t1" gives "/download/abc/t1"; without a token the path
        // is "/download/abc".
        String path = "/download/" + delivery.getUuid();
        if (token != null) {
            path += "/" + token;
        }
        final var buttonTarget = configManagerAdapter.createRelativeLink(path);
        // If the relative link cannot be built, the method returns at once and carries the failure
        // into the error side of the returned Either, so no template data is produced.
        if (Result.hasFailed(buttonTarget)) {
            return Result.fail(Result.getFailure(buttonTarget));
        }

        final var mainTitle = templateHolder.mainTitle(getSenderInformation(delivery));
        final var mailText = templateHolder.textField(TemplateMessageKey.MAIN_MAILTEXT, getSenderInformation(delivery));
        final var quoteWithSubjectSection = QuoteWithSubject.from(TextFieldStronglyEscaped.from(delivery.getMessage().getSubject()),
                createMainBody(delivery, shareInfo, isEncrypted, templateHolder));
        // Only a positive expiration period produces a dated message; otherwise a single-space
        // text keeps the slot filled.
        final var expirationInformation = shareInfo.getShare().getExpirationPeriod() > 0 ? templateHolder.getExpirationMessage(shareInfo.getShare().getExpirationDate()) : TextField.from(" ");

        final TemplateButtonData ticketButton = createMainButton(buttonTarget, hasFiles, templateHolder);

        final TemplateLayoutTypeData secondSection;
        // The first child is read only when the file count is above zero; without files, the
        // layout without an attachment section is used.
        if (hasFiles) {
            final AttachmentData attachmentSection = createAttachmentSection(shareInfo.getChildren().iterator().next(),
                    shareInfo.getChildren().size(), templateHolder, shouldHideDeliveryAttachments);

            secondSection = MailtextQuoteWithSubjectButtonAttachmentTypeData.from(mailText, quoteWithSubjectSection,
                    ticketButton, expirationInformation, attachmentSection);
        } else {
            secondSection = MailtextQuoteWithSubjectButtonTypeData.from(mailText, quoteWithSubjectSection, ticketButton, expirationInformation);
        }
        return templateHolder.possibleTemplateDataAlreadyChecked(mainTitle, secondSection, InfoSectionDataType.DELIVERY);
    }

    /**
     * Returns a ticket string only when the policy requires proof, the recipient is an IUser
     * flagged as automatically generated, a share exists and its security level is above zero;
     * every other case returns null.
     */
    private String createDeliverySignUpTokenIfRequired(IDelivery delivery, IShareInfo shareInfo) {
        if (deliverySignUpProofPolicy.isRequired()) {
            if (delivery.getRecipient() instanceof IUser u && u.isAutomaticallyGenerated() && shareInfo.getShare() != null) {
                if (shareInfo.getShare().getSecurityLevel() > 0)
                    return deliverySignUpProcessTickets.create(delivery).toString();
            }
        }
        return null;
    }

    /**
     * Example: a User with both names set gives the getFirstAndLastName text followed by the email
     * in parentheses. A blank first or last name, or a sender that is not a User, falls back to
     * the plain address.
     */
    private String getSenderInformation(IDelivery delivery) {
        final ISender originatorOrSender = delivery.getOriginatorOrSender();
        if (originatorOrSender instanceof User user) {
            if (StringUtils.isNotBlank(user.getFirstName()) && StringUtils.isNotBlank(user.getLastName())) {
                return user.getFirstAndLastName() + " (" + user.getEmail() + ")";
            }
        }
        return originatorOrSender.getAddress();
    }

    /**
     * If there are files the button gets the begin-download label, otherwise the show-message
     * label; both use the same link target.
     */
    private TemplateButtonData createMainButton(Either<ArgumentRelatedValidationErrors, HttpReference> buttonTarget, boolean hasFiles, TemplateHolder templateHolder) {
        if (hasFiles) {
            return templateHolder.mainButton(buttonTarget, TemplateMessageKey.MAIN_BUTTON_BEGINDOWNLOAD);
        }
        return templateHolder.mainButton(buttonTarget, TemplateMessageKey.MAIN_BUTTON_SHOWMESSAGE);
    }

    /**
     * Encrypted shares never show the message body: the text is the general encrypted notice, a
     * space, then the specific encrypted notice. Otherwise the body has its message variables
     * replaced using the delivery uuid, the recipient, the created date, the security level and
     * the configured base URL.
     */
    private TextFieldStronglyEscaped createMainBody(IDelivery delivery, IShareInfo shareInfo, boolean isEncrypted, TemplateHolder templateHolder) {
        if (isEncrypted) {
            final TextFieldStronglyEscaped generalBodyEncrypted = TextFieldStronglyEscaped.from(templateHolder.generalMainBodyEncrypted());
            final TextFieldStronglyEscaped space = TextFieldStronglyEscaped.from(" ");
            final TextFieldStronglyEscaped mainBodyEncrypted = TextFieldStronglyEscaped.from(templateHolder.mainBodyEncrypted());
            return TextFieldStronglyEscaped.from(generalBodyEncrypted, space, mainBodyEncrypted);
        }
        return TextFieldStronglyEscaped.from(MessageUtil.replaceMessageVars(delivery.getUuid(), delivery.getMessage().getBody(),
                delivery.getRecipient(), delivery.getCreatedDate(), shareInfo.getShare().getSecurityLevel(), configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri().toString()));
    }

    /**
     * @param firstAttachment                  the first child node of the delivery share
     * @param totalAttachmentCount            the number of child nodes of the delivery share
     * @param templateHolder                   The template holder of the current instance
     * @param shouldHideDeliveryAttachments    Whether to hide the name and size of the attachments or not.
     */
    protected AttachmentData createAttachmentSection(INode firstAttachment, int totalAttachmentCount, TemplateHolder templateHolder,
                                                     boolean shouldHideDeliveryAttachments) {
        // The total count is always shown, even when names and sizes are hidden.
        final TextField attachmentCount = templateHolder.textField(TemplateMessageKey.ATTACHMENT_COUNT, totalAttachmentCount);
        // When hiding is on, the name field is kept but left empty.
        final TextField attachmentName = TextField.fromPlainText(shouldHideDeliveryAttachments ? "" : firstAttachment.getName());
        // Example: three attachments with hiding off give the more-text with 2; a single
        // attachment, or hiding on, gives null.
        final TextField additionalAttachmentsCount = (totalAttachmentCount > 1 && !shouldHideDeliveryAttachments)
                ? templateHolder.textField(TemplateMessageKey.ATTACHMENT_MORE, totalAttachmentCount - 1)
                : null;
        final TextField attachmentSize;
        // The size text is filled only when hiding is off and the node's runtime class passes the
        // node is a FileNode; otherwise the size is an empty text.
        if (firstAttachment instanceof FileNode && !shouldHideDeliveryAttachments) {
            attachmentSize = TextField.from(templateHolder.bytesToString(((FileNode) firstAttachment).getContentLength()));
        } else {
            attachmentSize = TextField.from("");
        }
        return AttachmentData.from(attachmentName, attachmentSize, additionalAttachmentsCount, attachmentCount);
    }
}
