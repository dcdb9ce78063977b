/*
 * The language a user's pages are shown in: the user's own language when the product offers it,
 * otherwise the server's default language (the configured notification language), and English
 * when none is configured.
 */
package com.dravanix.server.util.i18n;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.webui.i18n.II18nLanguageResolver;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class UserLanguageResolver {

    private final II18nLanguageResolver i18nLanguageResolver;
    private final LoadConfigService loadConfigService;

    /**
     * For example "DE" gives "de" when German is offered; null, blank or an unknown code gives the
     * default language.
     */
    public String resolveEffectiveLanguage(final String userLanguage) {
        if (StringUtils.isNotBlank(userLanguage) && i18nLanguageResolver.isLanguageSupported(userLanguage.trim())) {
            return userLanguage.trim().toLowerCase(Locale.ROOT);
        }
        final String defaultLanguage = loadConfigService.loadValueString("dravanix.notification.template.email.language");
        return StringUtils.isNotBlank(defaultLanguage)
                ? defaultLanguage.trim().toLowerCase(Locale.ROOT)
                : Locale.ENGLISH.getLanguage();
    }
}
