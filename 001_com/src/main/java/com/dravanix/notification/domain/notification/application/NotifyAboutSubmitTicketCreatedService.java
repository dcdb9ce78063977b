/*
 * Notifies the sender of an upload ticket that a submit ticket was created, with a button that
 * starts the process for the given authentication key. notifyAboutSubmitTicketCreated picks the
 * template language from the sender, lets createTemplateData build the title, body and button, and
 * queues the result to the sender's address under a prefixed subject. The layout depends on the
 * ticket text: with no subject and no message the mail is just body plus button, otherwise the
 * ticket text is quoted with an expiry line. A blank ticket subject falls back to the template
 * subject, both in the quote and in the mail subject.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.ISender;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.MailtextQuoteWithSubjectButtonTypeData;
import com.dravanix.notification.domain.template.model.QuoteWithSubject;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.TextFieldStronglyEscaped;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class NotifyAboutSubmitTicketCreatedService extends BaseNotificationService {

    @Getter(AccessLevel.PROTECTED)
    private final NotificationType notificationType = NotificationType.NOTIFY_SUBMIT_TICKET_CREATED;

    public NotifyAboutSubmitTicketCreatedService(
        NotificationTemplating notificationTemplating
    ) {
        super(notificationTemplating);
    }

    Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
        ISubmitBox submitBox,
        String authenticationKey,
        String ticketSubject,
        String ticketMessage,
        TemplateHolder templateHolder,
        long expirationTimeStamp
    ) {
        // If the start-process link can't be built, its failure is returned before any template
        // part is created.
        var startProcessPrefix = this.configManagerAdapter.createRelativeLink(
            "/webui/startProcess.html?process=" + authenticationKey);
        if (Result.hasFailed(startProcessPrefix)) {
            return Result.fail(Result.getFailure(startProcessPrefix));
        }
        // The title carries the submit box name.
        TextField title = templateHolder.mainTitle(submitBox.getName());
        TextField body = templateHolder.mainBody();
        TemplateButtonData button = templateHolder.mainButton(startProcessPrefix);

        TemplateLayoutTypeData templateLayoutTypeData;
        // Blank means null, empty or whitespace only. For example, subject "  " with message null
        // selects the plain button layout.
        if (StringUtils.isBlank(ticketSubject) && StringUtils.isBlank(ticketMessage)) {
            templateLayoutTypeData = MailtextButtonTypeData.from(
                body,
                button);
        } else {
            templateLayoutTypeData = MailtextQuoteWithSubjectButtonTypeData.from(
                body,
                QuoteWithSubject.from(
                    TextFieldStronglyEscaped.from(
                        StringUtils.isNotBlank(ticketSubject)
                            ? ticketSubject
                            : templateHolder.subject()),
                    TextFieldStronglyEscaped.from(
                        ticketMessage)),
                button,
                expirationTimeStamp > 0
                    ? templateHolder.getExpirationMessage(expirationTimeStamp)
                    : TextField.from(" "));
        }
        return templateHolder.possibleTemplateDataAlreadyChecked(
            title,
            templateLayoutTypeData);
    }

    public void notifyAboutSubmitTicketCreated(
        ISubmitBox submitBox,
        String authenticationKey,
        String ticketSubject,
        String ticketMessage,
        IUploadTicket uploadTicket,
        long expirationTimeStamp
    ) {
        var sender = uploadTicket.getSender();
        var templateHolder = this.getTemplateHolder(sender);
        this.queueNotificationForSending(
            this.createTemplateData(
                submitBox,
                authenticationKey,
                ticketSubject,
                ticketMessage,
                templateHolder,
                expirationTimeStamp),
            sender.getAddress(),
            this.configManagerAdapter.createPrefixedSubject(
                StringUtils.isNotBlank(ticketSubject)
                    ? ticketSubject
                    : templateHolder.subject()));
    }

    protected @NotNull TemplateHolder getTemplateHolder(ISender sender) {
        // A sender that is an IUser gives its own language, and any other sender gets a default
        // TemplateHolder. A null sender throws at getClass().
        return IUser.class.isAssignableFrom(sender.getClass())
            ? new TemplateHolder(((IUser) sender).getLanguage())
            : new TemplateHolder();
    }
}
