/*
 * A quoted message of a notification mail under a label of the mail's own words, with the
 * message's subject as heading of the quote.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class QuoteWithLabelAndSubject {

    private final TextField label;

    private final TextFieldStronglyEscaped subject;

    private final TextFieldStronglyEscaped text;

    private QuoteWithLabelAndSubject(TextField label, TextFieldStronglyEscaped subject, TextFieldStronglyEscaped text) {
        this.label = label;
        this.subject = subject;
        this.text = text;
    }

    public static QuoteWithLabelAndSubject from(TextField label, TextFieldStronglyEscaped subject, TextFieldStronglyEscaped text) {
        return new QuoteWithLabelAndSubject(label, subject, text);
    }
}
