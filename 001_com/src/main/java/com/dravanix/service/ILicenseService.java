/*
 * Facade for the licence the web and REST layers ask about: whether a module is licensed, and the
 * recording of a user's acceptance of a disclaimer.
 */
package com.dravanix.service;

import com.dravanix.model.IUser;

public interface ILicenseService {

    /**
     * False for every module while the server is unlicensed.
     */
    boolean isModuleEnabledInLicense(String moduleName);

    /**
     * Records that the user accepted the disclaimer with that hash, type and language, from the
     * given address.
     */
    void acceptDisclaimer(String disclaimerHash, IUser user, int disclaimerType, String language, String remoteAddr);
}
