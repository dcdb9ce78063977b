/*
 * The layout of a mail that lists details (label and value pairs) above its text, then a button
 * and a line of further information such as when the link expires.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class DetailsmapMailtextButtonTypeData implements TemplateLayoutTypeData {

    private final DetailsMap details;

    private final TextField mailText;

    private final TemplateButtonData button;

    private final TextField infoText;

    private DetailsmapMailtextButtonTypeData(DetailsMap details, TextField mailText, TemplateButtonData button, TextField infoText) {
        this.details = details;
        this.mailText = mailText;
        this.button = button;
        this.infoText = infoText;
    }

    public static DetailsmapMailtextButtonTypeData from(DetailsMap details, TextField mailText, TemplateButtonData button,
                                                        TextField infoText) {
        return new DetailsmapMailtextButtonTypeData(details, mailText, button, infoText);
    }

    @Override
    public String getTemplateName() {
        return "detailsmap-mailtext-button";
    }
}
