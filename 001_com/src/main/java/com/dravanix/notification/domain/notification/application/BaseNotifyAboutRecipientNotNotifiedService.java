/*
 * Tells a sender which recipients could not be notified. notifyAboutRecipientsNotNotified takes
 * the sender's stored language or else the given fallback, builds a TemplateHolder with it, and
 * queues a mail to the sender. The mail body lists the addresses, and its button comes from the
 * subclass's button method. All message keys of this mail resolve under the RECIPIENTNOTNOTIFIED
 * prefix.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import java.util.Collection;

/**
 * Abstract superclass for services that notify a sender about recipients that could not be notified.
 */
abstract class BaseNotifyAboutRecipientNotNotifiedService extends BaseNotificationService {
    /**
     * Used only to look up the sender's language.
     */
    private final IUserRepository userRepository;

    BaseNotifyAboutRecipientNotNotifiedService(NotificationTemplating notificationTemplating, IUserRepository userRepository) {
        super(notificationTemplating);
        this.userRepository = userRepository;
    }

    /**
     * The title, body and subject keys of this mail resolve under this prefix.
     */
    @Override
    protected TemplateMessageKey getI18nPrefix() {
        return TemplateMessageKey.RECIPIENTNOTNOTIFIED;
    }

    /**
     * To be implemented by subclasses, since the button differs between them.
     *
     * @param templateHolder         the template holder of the current instance
     * @param buttonTargetUuid       the uuid the button refers to
     * @return                       the template button for the current service and instance
     */
    protected abstract TemplateButtonData button(TemplateHolder templateHolder, String buttonTargetUuid);

    /**
     * Queues the notification about recipients that could not be notified for sending.
     *
     * @param senderAddress          the address of the sender
     * @param recipientAddresses     list of recipient addresses that could not be notified
     * @param buttonTargetUuid       the uuid the button refers to
     * @param fallbackLanguage       an optional language, may be null. Used if no language is known for the senderAddress.
     * @see #senderLanguage(String, String)
     */
    public void notifyAboutRecipientsNotNotified(String senderAddress, Collection<String> recipientAddresses, String buttonTargetUuid, String fallbackLanguage) {
        // Example: a sender with a stored language gets that language; any other sender gets the
        // fallback, which may itself be null.
        final String language = senderLanguage(senderAddress, fallbackLanguage);

        // The same holder supplies both the template data and the subject, so the two are always
        // in the same language.
        final TemplateHolder templateHolder = getTemplateHolder(language);

        // Queued with the plain queueing call and the sender address as recipient; no originator
        // is passed.
        queueNotificationForSending(
                createTemplateData(templateHolder, recipientAddresses, buttonTargetUuid),
                senderAddress,
                templateHolder.prefixedSubject()
        );
    }

    private String senderLanguage(String senderAddress, String languageTagFallback) {
        return userRepository.findLanguageByAddressIfHasLoggedIn(senderAddress).orElse(languageTagFallback);
    }

    /**
     * The body is one text of three parts in fixed order: the general body, the recipient list
     * rendered by RecipientNotNotifiedMailParts, then the reassurance text. The subclass's button
     * for the given uuid follows below it.
     */
    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(TemplateHolder templateHolder, Collection<String> recipientAddresses, String buttonTargetUuid) {
        final var title = templateHolder.mainTitle();
        return templateHolder.possibleTemplateDataAlreadyChecked(
                title,
                MailtextButtonTypeData.from(
                        TextField.from(templateHolder.mainBody(),
                                templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_RECIPIENTS, RecipientNotNotifiedMailParts.recipientList(recipientAddresses)),
                                templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_REASSURANCE)
                        ),
                        button(templateHolder, buttonTargetUuid)
                )
        );
    }
}
