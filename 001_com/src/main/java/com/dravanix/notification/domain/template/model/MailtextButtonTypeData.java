/*
 * The layout of a mail with a text and a button below it, optionally followed by a line of
 * further information such as when a link expires. Like MailtextTypeData it has a branded variant
 * that names the server at the top.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class MailtextButtonTypeData implements TemplateLayoutTypeData {

    private final TextField mailText;

    private final TemplateButtonData button;

    private final TextField infoText;

    @Getter(onMethod_ = @Override)
    private final boolean branded;

    private MailtextButtonTypeData(TextField mailText, TemplateButtonData button, TextField infoText, boolean branded) {
        this.mailText = mailText;
        this.button = button;
        this.infoText = infoText;
        this.branded = branded;
    }

    public static MailtextButtonTypeData from(TextField mailText, TemplateButtonData button) {
        return new MailtextButtonTypeData(mailText, button, TextField.empty(), false);
    }

    public static MailtextButtonTypeData from(TextField mailText, TemplateButtonData button, TextField infoText) {
        return new MailtextButtonTypeData(mailText, button, infoText, false);
    }

    public static MailtextButtonTypeData branded(TextField mailText, TemplateButtonData button) {
        return new MailtextButtonTypeData(mailText, button, TextField.empty(), true);
    }

    @Override
    public String getTemplateName() {
        return "mailtext-button";
    }
}
