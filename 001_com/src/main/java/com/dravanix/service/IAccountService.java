/*
 * Facade for the account pages of the web UI: the password rule the forms check while typing, and
 * bringing the authorities of the logged-in session up to date after the account was saved.
 */
package com.dravanix.service;

public interface IAccountService extends IService {

    /**
     * The regular expression a new password has to match.
     */
    String getPasswordRegex();

    /**
     * After the logged-in user's groups changed: the session gets the roles the stored account
     * has now.
     */
    void refreshRolesForLoggedInUser();

    /**
     * After the logged-in user saved the own account: the session gets the authorities and the
     * details the stored account has now.
     */
    void refreshAuthoritiesForLoggedInUser();
}
