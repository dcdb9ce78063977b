/*
 * Looks message codes up in Spring's message source, in the profile language of the logged-in
 * user. Without a logged-in user or a profile language, the locale of the current request (as
 * the locale resolver set it) is used. An unknown code fails with NoSuchMessageException.
 */
package com.dravanix.server.manager.i18n;

import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;

import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component("i18nManager")
@RequiredArgsConstructor
public class I18nManager implements II18nManager {

    private final MessageSource messageSource;
    private final FindLoggedInUser findLoggedInUser;

    @Override
    public String getMessageByMessageCodeForLoggedInUser(String messageCode) {
        return messageSource.getMessage(messageCode, null, localeOfLoggedInUser());
    }

    private Locale localeOfLoggedInUser() {
        final IUser user = findLoggedInUser.findLoggedInUser();
        final String language = user == null ? null : user.getLanguage();
        return StringUtils.isNotBlank(language) ? Locale.forLanguageTag(language) : LocaleContextHolder.getLocale();
    }
}
