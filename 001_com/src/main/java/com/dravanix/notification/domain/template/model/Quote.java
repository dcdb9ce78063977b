/*
 * A quoted text of a notification mail, set apart from the mail's own words, e.g. the message a
 * sender wrote. An empty quote is left out of the mail.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class Quote {

    private final TextFieldStronglyEscaped text;

    private Quote(TextFieldStronglyEscaped text) {
        this.text = text;
    }

    public static Quote from(TextFieldStronglyEscaped text) {
        return new Quote(text);
    }
}
