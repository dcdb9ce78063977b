/*
 * The layout of a mail with a text, details (label and value pairs) below it and a quote, which
 * is left out when it is empty.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class MailtextDetailsmapQuoteTypeData implements TemplateLayoutTypeData {

    private final TextField mailText;

    private final DetailsMap details;

    private final Quote quote;

    private MailtextDetailsmapQuoteTypeData(TextField mailText, DetailsMap details, Quote quote) {
        this.mailText = mailText;
        this.details = details;
        this.quote = quote;
    }

    public static MailtextDetailsmapQuoteTypeData from(TextField mailText, DetailsMap details, Quote quote) {
        return new MailtextDetailsmapQuoteTypeData(mailText, details, quote);
    }

    @Override
    public String getTemplateName() {
        return "mailtext-detailsmap-quote";
    }
}
