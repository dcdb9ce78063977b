/*
 * Works out the locale a message's text is written in, for example to send a notification in the
 * language of the text it carries; null when it can't tell.
 */
package com.dravanix.server.util.i18n;

import java.util.Locale;

public interface IMessageLocaleResolver {

    Locale resolve(String message);
}
