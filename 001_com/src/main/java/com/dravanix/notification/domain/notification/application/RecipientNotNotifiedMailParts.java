/*
 * Offers static helpers for mails about recipients who were not notified: a plain-text bullet list
 * of recipients and a button to a secuform's users admin page. A private constructor keeps the
 * class from being instantiated.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TextField;

import java.util.Collection;
import java.util.stream.Collectors;

final class RecipientNotNotifiedMailParts {
    static final String SECUFORM_RECIPIENTS_URI = "/secuform/admin/%s/users";
    private RecipientNotNotifiedMailParts() {
    }

    /**
     * Each entry becomes a "- " line, joined by newlines with no trailing one: [a, b] gives "-
     * a\n- b", and an empty collection gives empty text.
     */
    static TextField recipientList(Collection<String> recipients) {
        return TextField.fromPlainText(recipients.stream()
                .map(s -> "- " + s)
                .collect(Collectors.joining("\n")));
    }

    static TemplateButtonData secuFormRecipientsButton(
            BaseNotificationService.TemplateHolder templateHolder, ConfigManagerAdapter configManagerAdapter, String secuformUuid) {
        // The uuid fills the %s in the URI pattern, and the link result is passed to mainButton as
        // an Either, failure included.
        return templateHolder.mainButton(
                configManagerAdapter.createRelativeLink(SECUFORM_RECIPIENTS_URI.formatted(secuformUuid)),
                TemplateMessageKey.MAIN_BUTTON_SECUFORM_RECIPIENTS);
    }
}
