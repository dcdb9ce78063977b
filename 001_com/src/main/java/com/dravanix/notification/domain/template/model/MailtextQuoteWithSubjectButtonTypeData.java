/*
 * The layout of a mail with a text, a quoted message with its subject, a button and a line of
 * further information such as when the link expires.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class MailtextQuoteWithSubjectButtonTypeData implements TemplateLayoutTypeData {

    private final TextField mailText;

    private final QuoteWithSubject quote;

    private final TemplateButtonData button;

    private final TextField infoText;

    private MailtextQuoteWithSubjectButtonTypeData(TextField mailText, QuoteWithSubject quote, TemplateButtonData button, TextField infoText) {
        this.mailText = mailText;
        this.quote = quote;
        this.button = button;
        this.infoText = infoText;
    }

    public static MailtextQuoteWithSubjectButtonTypeData from(TextField mailText, QuoteWithSubject quote, TemplateButtonData button,
                                                              TextField infoText) {
        return new MailtextQuoteWithSubjectButtonTypeData(mailText, quote, button, infoText);
    }

    @Override
    public String getTemplateName() {
        return "mailtext-quote-with-subject-button";
    }
}
