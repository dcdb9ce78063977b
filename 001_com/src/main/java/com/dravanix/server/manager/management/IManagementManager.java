/*
 * Reads the server's setup state: whether the setup wizard was finished and whether the installed
 * licence was marked compatible with this server version.
 */
package com.dravanix.server.manager.management;

public interface IManagementManager {

    boolean isLicenseCompatible();

    boolean isWizardFinished();
}
