/*
 * A quoted message of a notification mail with its subject as heading, e.g. the subject and body
 * of a delivery's message.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class QuoteWithSubject {

    private final TextFieldStronglyEscaped subject;

    private final TextFieldStronglyEscaped text;

    private QuoteWithSubject(TextFieldStronglyEscaped subject, TextFieldStronglyEscaped text) {
        this.subject = subject;
        this.text = text;
    }

    public static QuoteWithSubject from(TextFieldStronglyEscaped subject, TextFieldStronglyEscaped text) {
        return new QuoteWithSubject(subject, text);
    }
}
