/*
 * The layout of a mail that lists details (label and value pairs) and then quotes a message under
 * a label.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class DetailsmapQuoteWithLabelTypeData implements TemplateLayoutTypeData {

    private final DetailsMap details;

    private final QuoteWithLabel quote;

    private DetailsmapQuoteWithLabelTypeData(DetailsMap details, QuoteWithLabel quote) {
        this.details = details;
        this.quote = quote;
    }

    public static DetailsmapQuoteWithLabelTypeData from(DetailsMap details, QuoteWithLabel quote) {
        return new DetailsmapQuoteWithLabelTypeData(details, quote);
    }

    @Override
    public String getTemplateName() {
        return "detailsmap-quote-with-label";
    }
}
