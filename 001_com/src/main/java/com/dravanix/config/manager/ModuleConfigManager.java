/*
 * Answers module states from the installed licence and the config manager's definition and
 * values. The licence is read on every call, so a switched licence is seen at once.
 */
package com.dravanix.config.manager;

import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.license.ILicenseHolder;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

/**
 * Answers each module question from the config definition's groups and the installed licence's
 * module map, fetched anew per call. isModuleEnabled builds on isModuleLicensed and then reads the
 * module's "<module>.enabled" switch through the config manager.
 */
@Component("moduleConfigManager")
@RequiredArgsConstructor
public class ModuleConfigManager implements IModuleConfigManager {

    private static final String ENABLED_SUFFIX = ".enabled";

    private final IConfigManager configManager;

    private final ILicenseHolder licenseHolder;

    @Override
    public boolean isModuleLicensed(String module) {
        // A null module is never licensed, so isModuleEnabled also answers false for it without
        // reading any switch.
        if (module == null) {
            return false;
        }
        var group = configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().get(module);
        // A defined group without requiresLicense is licensed outright; for a licence-bound group,
        // or a name that is no group at all, only a matching key in the licence's module map
        // counts.
        return (group != null && !group.isRequiresLicense()) || licenseHolder.getLicense().getModules().containsKey(module);
    }

    @Override
    public boolean isModuleEnabled(String module) {
        // The && short-circuits, so an unlicensed module's switch is never read; a switch with no
        // value counts as false.
        return isModuleLicensed(module) && configManager.findValueBooleanPrimitive(module + ENABLED_SUFFIX);
    }

    @Override
    public List<String> findDependentModules(String module) {
        String switchKey = module + ENABLED_SUFFIX;
        // Keeps groups whose conditionalOn names exactly this switch key, then drops those without
        // their own ".enabled" property, so only switchable modules come back, in definition
        // order.
        return configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().values().stream()
                .filter(group -> group.getConditionalOn().contains(switchKey))
                .map(IPropertyGroupDefinition::getName)
                .filter(dependent -> configManager.containsProperty(dependent + ENABLED_SUFFIX))
                .toList();
    }
}
