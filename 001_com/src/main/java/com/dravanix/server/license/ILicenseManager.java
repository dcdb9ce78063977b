package com.dravanix.server.license;

import com.dravanix.license.License;
import com.dravanix.license.LicenseException;
import com.dravanix.model.IUser;

/**
 * The licence the server runs under, and the acceptance of disclaimers, which is recorded with the user.
 */
public interface ILicenseManager {

    /**
     * The installed licence; {@link License#UNLICENSED} while none is installed.
     */
    License getLicense();

    boolean hasModuleEnabled(String moduleName);

    /**
     * Installs a new licence key.
     *
     * @throws LicenseException when the key is not accepted
     */
    void switchLicense(byte[] newLicenseKey, boolean store, boolean onlyLogErrorWhenUsersExceededLicense)
            throws LicenseException;

    /**
     * Records that the user accepted the disclaimer with that hash, type and language, from the given address.
     */
    void acceptDisclaimer(String disclaimerHash, IUser user, int disclaimerType, String language, String remoteAddr);
}
