/*
 * The layout of a mail with a button on top, details (label and value pairs) below it and a
 * quoted message with its subject under a label.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class ButtonDetailsmapQuoteWithLabelAndSubjectTypeData implements TemplateLayoutTypeData {

    private final TemplateButtonData button;

    private final DetailsMap details;

    private final QuoteWithLabelAndSubject quote;

    private ButtonDetailsmapQuoteWithLabelAndSubjectTypeData(TemplateButtonData button, DetailsMap details, QuoteWithLabelAndSubject quote) {
        this.button = button;
        this.details = details;
        this.quote = quote;
    }

    public static ButtonDetailsmapQuoteWithLabelAndSubjectTypeData from(TemplateButtonData button, DetailsMap details,
                                                                        QuoteWithLabelAndSubject quote) {
        return new ButtonDetailsmapQuoteWithLabelAndSubjectTypeData(button, details, quote);
    }

    @Override
    public String getTemplateName() {
        return "button-detailsmap-quote-with-label-and-subject";
    }
}
