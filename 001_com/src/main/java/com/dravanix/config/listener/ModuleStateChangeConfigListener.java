/*
 * Follows module switches (config.group.X.enabled) after they are saved: it records who switched
 * a module on or off, and when a module is switched off it switches off the modules that depend
 * on it, which in turn switches off theirs.
 */
package com.dravanix.config.listener;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.config.model.IPropertyChange;
import com.dravanix.server.manager.security.ISecurityManager;

import java.util.Collection;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class ModuleStateChangeConfigListener extends AbstractConfigListenerAdapter {

    /**
     * Stripped from a switch key to get the module name: "config.group.mail.enabled" gives
     * "config.group.mail", which must then name a property group.
     */
    private static final String ENABLED_SUFFIX = ".enabled";

    private final IConfigManager configManager;

    private final IModuleConfigManager moduleConfigManager;

    private final ISecurityManager securityManager;

    public ModuleStateChangeConfigListener(IConfigManager configManager, IModuleConfigManager moduleConfigManager,
                                           ISecurityManager securityManager) {
        this.configManager = configManager;
        this.moduleConfigManager = moduleConfigManager;
        this.securityManager = securityManager;
    }

    @Override
    public void afterSaveValues(Collection<IPropertyChange> propertyChanges) {
        for (var change : propertyChanges) {
            String key = change.getPropertyDefinition().getName();
            // Only module switches matter here; every other key of the batch is passed over.
            if (!key.endsWith(ENABLED_SUFFIX)) {
                continue;
            }
            String module = key.substring(0, key.length() - ENABLED_SUFFIX.length());
            boolean wasOn = Boolean.TRUE.equals(change.getOldValue());
            boolean isOn = Boolean.TRUE.equals(change.getNewValue());
            // Only a real flip counts, and a null old value counts as off, so saving false over an
            // unset switch is ignored; a key ending in .enabled that names no group, such as the
            // storage quota switch, is skipped too.
            if (wasOn == isOn || !configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().containsKey(module)) {
                continue;
            }
            log.info("Module {} switched {} by {}; in effect: {}", module, isOn ? "on" : "off", currentUsername(),
                     moduleConfigManager.isModuleEnabled(module));
            // Switching a module on never switches its dependents on; only switching off cascades.
            if (!isOn) {
                switchOffDependents(module);
            }
        }
    }

    private void switchOffDependents(String module) {
        for (String dependent : moduleConfigManager.findDependentModules(module)) {
            String dependentSwitch = dependent + ENABLED_SUFFIX;
            // Each saveValue runs a full save, which calls this listener again with the
            // dependent's switch, so its own dependents are switched off in turn; dependents
            // already off are skipped, which also ends the cascade.
            if (configManager.findValueBooleanPrimitive(dependentSwitch)) {
                log.info("Switching off module {}, which depends on module {}", dependent, module);
                configManager.saveValue(dependentSwitch, Boolean.FALSE);
            }
        }
    }

    private String currentUsername() {
        try {
            // Only the log line uses the name; a null answer is worded as the system rather than
            // printed as null.
            String username = securityManager.getLoggedInUsername();
            return username == null ? "the system" : username;
        } catch (RuntimeException e) {
            // Only the log line needs the name; the dependent modules are switched off regardless.
            log.debug("Cannot tell who switched the module", e);
            return "an unknown user";
        }
    }
}
