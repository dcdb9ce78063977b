/*
 * A piece of text that a sender wrote into a notification mail, such as the subject or body of a
 * delivery's message, held as the HTML it renders to. Text goes in escaped for any place of the
 * mail: besides markup, apostrophes and backticks become character references too, so the text
 * can end no attribute and open no markup. Texts of the message files keep their HTML.
 */
package com.dravanix.notification.domain.template.model;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.apache.commons.text.StringEscapeUtils;

@EqualsAndHashCode
public final class TextFieldStronglyEscaped {

    private static final TextFieldStronglyEscaped EMPTY = new TextFieldStronglyEscaped("");

    private final String html;

    private TextFieldStronglyEscaped(String html) {
        this.html = html;
    }

    /**
     * "It's <b>" gives "It&#39;s &lt;b&gt;"; null gives the empty text.
     */
    public static TextFieldStronglyEscaped from(String text) {
        if (text == null) {
            return EMPTY;
        }
        return new TextFieldStronglyEscaped(StringEscapeUtils.escapeHtml4(text)
                .replace("'", "&#39;")
                .replace("`", "&#96;"));
    }

    /**
     * Takes a text of the message files as the HTML it already is.
     */
    public static TextFieldStronglyEscaped from(TextField text) {
        return text == null ? EMPTY : new TextFieldStronglyEscaped(text.toString());
    }

    /**
     * Joins the texts in their order, without anything between them.
     */
    public static TextFieldStronglyEscaped from(TextFieldStronglyEscaped... parts) {
        return new TextFieldStronglyEscaped(Arrays.stream(parts).map(TextFieldStronglyEscaped::toString).collect(Collectors.joining()));
    }

    /**
     * The HTML of the text, as the mail templates print it.
     */
    @Override
    public String toString() {
        return html;
    }
}
