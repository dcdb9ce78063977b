/*
 * Looks up the texts of the notification mails by a prefix (the notification type's key or
 * "general") and a key below it, e.g. "passwordreset" and "main.title" for
 * "passwordreset.main.title". getMessage gives a TextField for the mail's HTML, with its text
 * arguments escaped; getRawMessage gives plain text, as subjects and text messages need it.
 */
package com.dravanix.notification.domain.template.infrastructure;

import com.dravanix.notification.domain.template.model.TextField;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.text.StringEscapeUtils;

@RequiredArgsConstructor
public class TemplateMessages {

    private final NotificationMessageSource notificationMessageSource;

    public TextField getMessage(Locale language, TemplateMessageKey prefix, TemplateMessageKey key, Object... arguments) {
        return getMessage(language, prefix.getValue(), key.getValue(), arguments);
    }

    /**
     * TextField arguments go in as the HTML they hold, numbers and dates are formatted for the
     * language, and anything else is escaped: an argument "<b>x</b>" shows as that text.
     */
    public TextField getMessage(Locale language, String prefix, String key, Object... arguments) {
        Object[] htmlArguments = Arrays.stream(arguments)
                .map(TemplateMessages::toHtmlArgument)
                .toArray();
        return TextField.from(notificationMessageSource.getMessage(code(prefix, key), htmlArguments, language));
    }

    public String getRawMessage(Locale language, TemplateMessageKey prefix, TemplateMessageKey key, Object... arguments) {
        return getRawMessage(language, prefix.getValue(), key.getValue(), arguments);
    }

    public String getRawMessage(Locale language, String prefix, String key, Object... arguments) {
        return notificationMessageSource.getMessage(code(prefix, key), arguments, language);
    }

    private static String code(String prefix, String key) {
        return prefix + "." + key;
    }

    private static Object toHtmlArgument(Object argument) {
        if (argument instanceof Number || argument instanceof Date) {
            return argument;
        }
        if (argument instanceof TextField textField) {
            return textField.toString();
        }
        return argument == null ? "" : StringEscapeUtils.escapeHtml4(String.valueOf(argument));
    }
}
