/*
 * Implements the setup wizard operations as a Spring component by handing each call to one of four
 * injected managers. Config writes go to the config manager, and the license check and the
 * finished flag go to the management manager. License switching goes to the license manager, and
 * super user changes go to the security manager. The write operations run in a transaction, while
 * the two checks are plain reads.
 */
package com.dravanix.server.manager.wizard;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.license.LicenseException;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.manager.management.IManagementManager;
import com.dravanix.server.manager.security.ISecurityManager;

import java.io.Serializable;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Manager for the wizard operations of the formvik.
 */
@Log4j2
@Component(value = "wizardManager")
@RequiredArgsConstructor
public class WizardManagerImpl implements IWizardManager {
    /**
     * The (injected) security manager.
     */
    private final ISecurityManager securityManager;
    /**
     * The (injected) management manager.
     */
    private final IManagementManager managementManager;
    /**
     * The (injected) license manager.
     */
    private final ILicenseManager licenseManager;
    /**
     * The (injected) config manager.
     */
    private final IConfigManager configManager;

    @Override
    @Transactional
    public void changeBaseUrl(String newBaseUrl) {
        // Called on this instance rather than through the Spring proxy, so the @Transactional of
        // saveConfigValue is not applied on its own here; the write joins the transaction opened
        // for changeBaseUrl.
        saveConfigValue("dravanix.base.url", newBaseUrl);

        log.info("Base URL changed to '{}'", newBaseUrl);
    }

    @Override
    @Transactional
    public void finalizeWizard() {
        saveConfigValue("dravanix.wizard.finished", true);

        log.info("Wizard finished successfully");
    }

    @Override
    public boolean isLicenseCompatible() {
        return managementManager.isLicenseCompatible();
    }

    @Override
    public boolean isWizardFinished() {
        return managementManager.isWizardFinished();
    }

    @Override
    @Transactional
    public void saveConfigValue(String key, Serializable newValue) {
       configManager.saveValue(key, newValue);
    }

    /**
     * noRollbackFor lets the transaction commit even when the license manager throws
     * LicenseException, so whatever it wrote before failing is kept while the exception still
     * reaches the caller.
     */
    @Override
    @Transactional(noRollbackFor = LicenseException.class)
    public void switchLicense(byte[] newLicenseKey, boolean store, boolean onlyLogErrorWhenUsersExceededLicense) throws LicenseException {
        licenseManager.switchLicense(newLicenseKey, store, onlyLogErrorWhenUsersExceededLicense);
    }

    @Override
    @Transactional
    public void updateSuperUser(String emailAddress, String password) {
        securityManager.updateSuperUser(emailAddress, password);
    }
}
