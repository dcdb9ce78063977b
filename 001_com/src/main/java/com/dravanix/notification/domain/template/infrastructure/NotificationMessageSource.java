/*
 * The texts of the notification mails: the message files under
 * META-INF/email-templates/src/i18n/ (notifications.properties in English and one file per further
 * language). A text missing in the asked language is taken from the configured default language,
 * then from the English file.
 */
package com.dravanix.notification.domain.template.infrastructure;

import java.util.Locale;

import org.springframework.context.support.ResourceBundleMessageSource;

/**
 * Not a MessageSource bean itself, so that it does not compete with the application's message
 * source where one is injected by type.
 */
public class NotificationMessageSource {

    private static final String BASENAME = "META-INF/email-templates/src/i18n/notifications";

    private final ResourceBundleMessageSource messages;

    public NotificationMessageSource(ConfigManagerAdapter configManagerAdapter) {
        this.messages = new ResourceBundleMessageSource() {
            @Override
            protected Locale getDefaultLocale() {
                return configManagerAdapter.getDefaultLanguage();
            }
        };
        messages.setBasename(BASENAME);
        messages.setDefaultEncoding("UTF-8");
        messages.setFallbackToSystemLocale(false);
        // Every text goes through MessageFormat, so an apostrophe is written '' in all of them.
        messages.setAlwaysUseMessageFormat(true);
    }

    /**
     * Throws NoSuchMessageException when no file has the code.
     */
    public String getMessage(String code, Object[] arguments, Locale locale) {
        return messages.getMessage(code, arguments, locale);
    }
}
