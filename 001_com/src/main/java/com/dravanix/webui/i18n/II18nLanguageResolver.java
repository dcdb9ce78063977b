/*
 * Tells whether the product offers a language, given as a two-letter code.
 */
package com.dravanix.webui.i18n;

public interface II18nLanguageResolver {

    /**
     * True when the code, in any case, names an offered language; false for null or any other.
     */
    boolean isLanguageSupported(String language);
}
