/*
 * A quoted text of a notification mail under a label of the mail's own words, such as "Your
 * message:".
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class QuoteWithLabel {

    private final TextField label;

    private final TextFieldStronglyEscaped text;

    private QuoteWithLabel(TextField label, TextFieldStronglyEscaped text) {
        this.label = label;
        this.text = text;
    }

    public static QuoteWithLabel from(TextField label, TextFieldStronglyEscaped text) {
        return new QuoteWithLabel(label, text);
    }
}
