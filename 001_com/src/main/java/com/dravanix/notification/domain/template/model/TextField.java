/*
 * A piece of text of a notification mail, held as the HTML it renders to. Text from the message
 * files and values the server makes itself go in as they are; text that users or outside parties
 * wrote goes in through fromPlainText, which escapes it. Fields are ordered by their text, so they
 * can key the sorted details maps of the mails.
 */
package com.dravanix.notification.domain.template.model;

import java.util.Arrays;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;

import org.apache.commons.text.StringEscapeUtils;

@EqualsAndHashCode
public final class TextField implements Comparable<TextField> {

    private static final TextField EMPTY = new TextField("");

    private final String html;

    private TextField(String html) {
        this.html = html;
    }

    public static TextField empty() {
        return EMPTY;
    }

    /**
     * Takes the text as it is, markup included; null gives the empty field.
     */
    public static TextField from(String text) {
        return text == null ? EMPTY : new TextField(text);
    }

    /**
     * Joins the fields in their order, without anything between them.
     */
    public static TextField from(TextField... parts) {
        return new TextField(Arrays.stream(parts).map(TextField::toString).collect(Collectors.joining()));
    }

    /**
     * Escapes the text, so markup in it shows as text: "<b>" renders as "&lt;b&gt;". Null gives the
     * empty field.
     */
    public static TextField fromPlainText(String text) {
        return text == null ? EMPTY : new TextField(StringEscapeUtils.escapeHtml4(text));
    }

    @Override
    public int compareTo(TextField other) {
        return html.compareTo(other.html);
    }

    /**
     * The HTML of the field, as the mail templates print it.
     */
    @Override
    public String toString() {
        return html;
    }
}
