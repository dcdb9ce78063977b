/*
 * The languages the product offers are the stored values of the language list in the settings (the
 * list the notification and disclaimer language settings choose from), as lower-case two-letter
 * codes such as "de". A language is supported when its code, in any case, is one of them.
 */
package com.dravanix.webui.i18n;

import com.dravanix.webui.config.provider.IListItemProvider;

import java.util.List;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class I18nLanguageResolver implements II18nLanguageResolver {

    private final IListItemProvider languageProvider;

    public I18nLanguageResolver(@Qualifier("languageProvider") final IListItemProvider languageProvider) {
        this.languageProvider = languageProvider;
    }

    /**
     * The offered language codes, lower case and sorted, for example [cs, de, en, ...].
     */
    public List<String> resolveAvailableLanguages() {
        return languageProvider.getItems()
                .keySet()
                .stream()
                .map(code -> code.toLowerCase(Locale.ROOT))
                .distinct()
                .sorted()
                .toList();
    }

    @Override
    public boolean isLanguageSupported(final String language) {
        return language != null && resolveAvailableLanguages().contains(language.toLowerCase(Locale.ROOT));
    }
}
