/*
 * Resolves the locale of a web request, preferring the language stored on the logged-in user when
 * it is one of the supported locales. Otherwise the session decides as usual: a locale chosen in
 * this session (the locale change interceptor stores it there) and, without one, the first
 * supported language of the browser's Accept-Language list, falling back to the default language.
 */
package com.dravanix.server.webui.interceptor;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TimeZone;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.context.i18n.LocaleContext;
import org.springframework.context.i18n.TimeZoneAwareLocaleContext;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;

public class CustomSessionLocaleResolver extends SessionLocaleResolver {

    private final List<Locale> supportedLocales;

    @Setter
    private FindLoggedInUser findLoggedInUser;

    public CustomSessionLocaleResolver(String defaultLanguage, List<Locale> supportedLocales) {
        this.supportedLocales = supportedLocales;
        Locale defaultLocale = Locale.forLanguageTag(defaultLanguage);
        setDefaultLocale(defaultLocale);
        setDefaultLocaleFunction(request -> Collections.list(request.getLocales())
                .stream()
                .filter(this::isSupported)
                .findFirst()
                .orElse(defaultLocale));
    }

    @Override
    public Locale resolveLocale(HttpServletRequest request) {
        return userLocale().orElseGet(() -> super.resolveLocale(request));
    }

    @Override
    public LocaleContext resolveLocaleContext(HttpServletRequest request) {
        // Resolved lazily like the session's own context, so the user is only looked up when the
        // locale is asked for.
        TimeZoneAwareLocaleContext sessionContext = (TimeZoneAwareLocaleContext) super.resolveLocaleContext(request);
        return new TimeZoneAwareLocaleContext() {
            @Override
            public @Nullable Locale getLocale() {
                return userLocale().orElseGet(sessionContext::getLocale);
            }

            @Override
            public @Nullable TimeZone getTimeZone() {
                return sessionContext.getTimeZone();
            }
        };
    }

    private Optional<Locale> userLocale() {
        IUser user = findLoggedInUser.findLoggedInUser();
        if (user == null || StringUtils.isBlank(user.getLanguage())) {
            return Optional.empty();
        }
        return Optional.of(Locale.forLanguageTag(user.getLanguage().trim())).filter(this::isSupported);
    }

    private boolean isSupported(Locale locale) {
        return supportedLocales.stream().anyMatch(supported -> supported.getLanguage().equals(locale.getLanguage()));
    }
}
