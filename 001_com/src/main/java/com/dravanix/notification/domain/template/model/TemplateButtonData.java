/*
 * A button of a notification mail: its label and the URL it opens.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

import org.apache.commons.text.StringEscapeUtils;

public final class TemplateButtonData {

    private final UrlReference url;

    @Getter
    private final TextField label;

    private TemplateButtonData(UrlReference url, TextField label) {
        this.url = url;
        this.label = label;
    }

    public static TemplateButtonData from(UrlReference url, TextField label) {
        return new TemplateButtonData(url, label);
    }

    /**
     * The URL escaped for an HTML attribute: "a?x=1&y=2" gives "a?x=1&amp;y=2".
     */
    public String getHref() {
        return StringEscapeUtils.escapeHtml4(url.toString());
    }
}
