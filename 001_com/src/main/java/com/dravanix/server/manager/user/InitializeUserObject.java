/*
 * Builds the object of a new, not yet stored account from its username, e-mail address and
 * language, with the defaults every new account starts with: the two-factor obligation follows
 * dravanix.obligation.tfa ("TFA required for new users"). Nothing is saved here.
 */
package com.dravanix.server.manager.user;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.model.User;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class InitializeUserObject {

    private final LoadConfigService loadConfigService;

    /**
     * A new account without a language; the e-mail address may be null, e.g. for an LDAP user
     * whose address is read from the directory afterwards.
     */
    public IUser initializeUserObject(String username, String email) {
        return initializeUserObject(username, email, null);
    }

    /**
     * A new account; the returned object is always a User.
     */
    public IUser initializeUserObject(String username, String email, String language) {
        User user = new User(username, email);
        updateLanguageOnUser(user, language);
        user.setTfaObligated(loadConfigService.loadValueBooleanPrimitive("dravanix.obligation.tfa"));
        return user;
    }

    /**
     * Sets the language the account's pages and mails use; a blank language leaves the choice to
     * the server's default language.
     */
    public void updateLanguageOnUser(User user, String language) {
        user.setLanguage(language);
    }
}
