/*
 * Keeps properties in line with the modules they belong to: after a module switch is saved and
 * the module is not in effect, every HarmonizePropertyBean of that module sets its property to the
 * bean's value, unless the property holds that value already.
 */
package com.dravanix.config.listener;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.config.model.HarmonizePropertyBean;
import com.dravanix.config.model.IPropertyChange;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

@Log4j2
@RequiredArgsConstructor
public class HarmonizePropertyConfigListener extends AbstractConfigListenerAdapter {

    private final IConfigManager configManager;

    private final IModuleConfigManager moduleConfigManager;

    private final List<HarmonizePropertyBean> harmonizePropertyBeans;

    @Override
    public void afterSaveValues(Collection<IPropertyChange> propertyChanges) {
        for (var bean : harmonizePropertyBeans) {
            String moduleSwitch = bean.getGroup() + ".enabled";
            boolean switchSaved = propertyChanges.stream()
                    .anyMatch(change -> moduleSwitch.equals(change.getPropertyDefinition().getName()));
            if (switchSaved && !moduleConfigManager.isModuleEnabled(bean.getGroup()) && !holdsValue(bean)) {
                log.info("Module {} is off, setting {} to its harmonized value", bean.getGroup(), bean.getProperty());
                configManager.saveValue(bean.getProperty(), bean.getValue());
            }
        }
    }

    private boolean holdsValue(HarmonizePropertyBean bean) {
        Serializable target = bean.getValue() instanceof String text
                ? configManager.getConfigDefinition().convertFromString(bean.getProperty(), text)
                : bean.getValue();
        return Objects.deepEquals(configManager.findValue(bean.getProperty()), target);
    }
}
