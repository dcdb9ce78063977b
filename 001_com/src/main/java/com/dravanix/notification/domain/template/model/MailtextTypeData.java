/*
 * The layout of a mail that is a text alone. The branded variant also names the server at the top
 * of the mail, so that a security notice can be told apart from a look-alike mail.
 */
package com.dravanix.notification.domain.template.model;

import lombok.Getter;

@Getter
public final class MailtextTypeData implements TemplateLayoutTypeData {

    private final TextField mailText;

    @Getter(onMethod_ = @Override)
    private final boolean branded;

    private MailtextTypeData(TextField mailText, boolean branded) {
        this.mailText = mailText;
        this.branded = branded;
    }

    public static MailtextTypeData from(TextField mailText) {
        return new MailtextTypeData(mailText, false);
    }

    public static MailtextTypeData branded(TextField mailText) {
        return new MailtextTypeData(mailText, true);
    }

    @Override
    public String getTemplateName() {
        return "mailtext";
    }
}
