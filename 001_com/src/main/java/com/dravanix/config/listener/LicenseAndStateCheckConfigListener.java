/*
 * Refuses to switch a module on (config.group.X.enabled to true) while the licence does not hold
 * the module, or while the module's group conditions are not met: every conditionalOn key must be
 * true and no conditionalOnNot key may be, counting the values of the same batch.
 */
package com.dravanix.config.listener;

import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.config.model.IPropertyChange;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class LicenseAndStateCheckConfigListener extends AbstractConfigListenerAdapter {

    /**
     * Message code for a module the licence does not hold; the arguments are the switch key and
     * the module.
     */
    public static final String MODULE_NOT_LICENSED = "config.module.not.licensed";

    /**
     * Message code for a module whose group conditions are not met.
     */
    public static final String MODULE_CONDITION_UNFULFILLED = "config.module.condition.unfulfilled";

    private static final String ENABLED_SUFFIX = ".enabled";

    private final IConfigManager configManager;

    private final IModuleConfigManager moduleConfigManager;

    @Override
    public void beforeSaveValues(Collection<IPropertyChange> propertyChanges) {
        Map<String, Serializable> batch = new HashMap<>();
        propertyChanges.forEach(change -> batch.put(change.getPropertyDefinition().getName(), change.getNewValue()));
        for (var change : propertyChanges) {
            String key = change.getPropertyDefinition().getName();
            boolean switchedOn = Boolean.TRUE.equals(change.getNewValue()) && !Boolean.TRUE.equals(change.getOldValue());
            if (!switchedOn || !key.endsWith(ENABLED_SUFFIX)) {
                continue;
            }
            String module = key.substring(0, key.length() - ENABLED_SUFFIX.length());
            var group = configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().get(module);
            if (group == null) {
                continue;
            }
            if (!moduleConfigManager.isModuleLicensed(module)) {
                log.warn("Refused to switch on module {}: the licence does not hold it", module);
                throw new ConfigException(MODULE_NOT_LICENSED, key, key, module);
            }
            boolean conditionsMet = group.getConditionalOn().stream().allMatch(condition -> isEnabled(condition, batch))
                    && group.getConditionalOnNot().stream().noneMatch(condition -> isEnabled(condition, batch));
            if (!conditionsMet) {
                log.warn("Refused to switch on module {}: its conditions are not met", module);
                throw new ConfigException(MODULE_CONDITION_UNFULFILLED, key, key, module);
            }
        }
    }

    private boolean isEnabled(String conditionKey, Map<String, Serializable> batch) {
        if (batch.containsKey(conditionKey)) {
            return Boolean.TRUE.equals(batch.get(conditionKey));
        }
        return configManager.isAnyConditionEnabled(List.of(conditionKey));
    }
}
