/*
 * Resolves the texts of the message properties (messages.properties) in the language of the
 * logged-in user.
 */
package com.dravanix.server.manager.i18n;

public interface II18nManager {

    /**
     * The text of the message code in the logged-in user's language.
     */
    String getMessageByMessageCodeForLoggedInUser(String messageCode);
}
