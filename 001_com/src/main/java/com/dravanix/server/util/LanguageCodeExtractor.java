/*
 * Tells the ISO 639-1 code of the language a web request asks for, among the languages the
 * product offers: either the language the request is shown in (the locale the locale resolver
 * chose for it) or the first offered language of the browser's Accept-Language list. A language
 * that is not offered gives the server's default language.
 */
package com.dravanix.server.util;

import com.dravanix.server.util.i18n.UserLanguageResolver;
import com.dravanix.webui.i18n.II18nLanguageResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.RequestContextUtils;

@Component
@RequiredArgsConstructor
public class LanguageCodeExtractor {

    private final II18nLanguageResolver i18nLanguageResolver;
    private final UserLanguageResolver userLanguageResolver;

    /**
     * The language the request is shown in: the locale the locale resolver gives for it (the
     * session's or the logged-in user's choice), or the browser's first language outside the web
     * UI. For example a German page gives "de".
     */
    public String getIso6391LanguageCodeByRequest(final HttpServletRequest request) {
        final Locale locale = RequestContextUtils.getLocale(request);
        return userLanguageResolver.resolveEffectiveLanguage(locale == null ? null : locale.getLanguage());
    }

    /**
     * The first language of the request's Accept-Language list that the product offers; for
     * example "fr-CH, de;q=0.8, en;q=0.5" gives "de" when French is not offered.
     */
    public String getPreferredIso6391LanguageCode(final HttpServletRequest request) {
        for (final Locale locale : Collections.list(request.getLocales())) {
            if (i18nLanguageResolver.isLanguageSupported(locale.getLanguage())) {
                return locale.getLanguage().toLowerCase(Locale.ROOT);
            }
        }
        return userLanguageResolver.resolveEffectiveLanguage(null);
    }
}
