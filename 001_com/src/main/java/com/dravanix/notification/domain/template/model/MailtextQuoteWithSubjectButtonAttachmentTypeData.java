/*
 * The layout of a new-delivery mail with files: a text, the quoted message with its subject, a
 * button, a line of further information and the attachment section.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

/**
 * Lombok generates one getter per field, e.g. getQuote and getAttachment; all fields are final
 * with no setters, so none can be set again after construction.
 */
@Getter
public final class MailtextQuoteWithSubjectButtonAttachmentTypeData implements TemplateLayoutTypeData {

    private final TextField mailText;

    private final QuoteWithSubject quote;

    private final TemplateButtonData button;

    private final TextField infoText;

    private final AttachmentData attachment;

    /**
     * Private, so from is the way to build one; no argument is checked, and a null part is stored
     * as given.
     */
    private MailtextQuoteWithSubjectButtonAttachmentTypeData(TextField mailText, QuoteWithSubject quote, TemplateButtonData button,
                                                             TextField infoText, AttachmentData attachment) {
        this.mailText = mailText;
        this.quote = quote;
        this.button = button;
        this.infoText = infoText;
        this.attachment = attachment;
    }

    public static MailtextQuoteWithSubjectButtonAttachmentTypeData from(TextField mailText, QuoteWithSubject quote, TemplateButtonData button,
                                                                        TextField infoText, AttachmentData attachment) {
        return new MailtextQuoteWithSubjectButtonAttachmentTypeData(mailText, quote, button, infoText, attachment);
    }

    /**
     * isBranded is not overridden, so this layout takes the interface's default of false and never
     * names the server at the top.
     */
    @Override
    public String getTemplateName() {
        return "mailtext-quote-with-subject-button-attachment";
    }
}
