package com.dravanix.server.manager.wizard;

import com.dravanix.license.LicenseException;

import java.io.Serializable;

/**
 * Interface to be implemented by the classes which represent the wizard manager.
 */
public interface IWizardManager {
    /**
     * Changes the base url of the dravanix.
     *
     * @param newBaseUrl The new base url.
     */
    public void changeBaseUrl(String newBaseUrl);

    /**
     * Sets the flag in the dravanix configuration, that the dravanix setup is completed.
     */
    public void finalizeWizard();

    /**
     * Checks if the active license is compatible with the formvik version.</br>
     *
     * @return true if the active license is compatible with the formvik version, false otherwise.
     */
    public boolean isLicenseCompatible();

    /**
     * Checks if the setup wizard has been finished.</br>
     *
     * @return True if the setup was completed by the user, false otherwise.
     */
    public boolean isWizardFinished();

    /**
     * Stores configuration parameters in the formvik parameters.
     *
     * @param key
     *         The name of the configuration option.
     * @param newValue
     *         The new value of the config option.
     */
    public void saveConfigValue(String key, Serializable newValue);

    /**
     * Switches to a new license.
     *
     * @param newLicenseKey
     *         The new license to switch to.
     * @param store
     *         Set to true, if the new license should be stored.
     * @param onlyLogErrorWhenUsersExceededLicense
     *         Set to true, if exceeding the licensed number of users should only be logged as an error.
     */
    public void switchLicense(byte[] newLicenseKey, boolean store, boolean onlyLogErrorWhenUsersExceededLicense) throws LicenseException;

    /**
     * Updates the super user data with the data given from the wizard.
     *
     * @param emailAddress
     *         The new email address to set for the super user.
     * @param password
     *         The new password to set for the super user.
     */
    public void updateSuperUser(String emailAddress, String password);
}
