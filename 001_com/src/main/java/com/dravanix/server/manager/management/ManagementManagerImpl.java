/*
 * Answers the setup state from the configuration: dravanix.license.compatible, set once the
 * installed licence was accepted for this server version, and dravanix.wizard.finished, set when the
 * setup wizard completes. Both default to false.
 */
package com.dravanix.server.manager.management;

import com.dravanix.config.application.LoadConfigService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("managementManager")
@RequiredArgsConstructor
public class ManagementManagerImpl implements IManagementManager {

    private final LoadConfigService loadConfigService;

    @Override
    public boolean isLicenseCompatible() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.license.compatible");
    }

    @Override
    public boolean isWizardFinished() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.wizard.finished");
    }
}
