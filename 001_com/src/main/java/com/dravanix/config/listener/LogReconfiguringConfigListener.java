/*
 * Applies the log settings to the running Log4j configuration. Once all beans exist, and again
 * whenever one of its log keys is saved, it hands the config manager to the installed
 * configuration factory (CustomConfigurationFactory) and lets the logger context rebuild its
 * configuration from it. Without that factory installed, the logging is left alone.
 */
package com.dravanix.config.listener;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IConfigManagerAware;
import com.dravanix.config.model.IPropertyChange;

import java.util.Collection;
import java.util.Set;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;

@Log4j2
public class LogReconfiguringConfigListener extends AbstractConfigListenerAdapter
        implements IConfigManagerAware, SmartInitializingSingleton {

    private final Set<String> logKeys;

    @Setter
    private IConfigManager configManager;

    public LogReconfiguringConfigListener(Set<String> logKeys) {
        this.logKeys = logKeys;
    }

    @Override
    public void afterSingletonsInstantiated() {
        reconfigure();
    }

    @Override
    public void afterSaveValues(Collection<IPropertyChange> propertyChanges) {
        if (propertyChanges.stream().anyMatch(change -> logKeys.contains(change.getPropertyDefinition().getName()))) {
            reconfigure();
        }
    }

    private void reconfigure() {
        if (!(ConfigurationFactory.getInstance() instanceof IConfigManagerAware factory)
                || !(LogManager.getContext(false) instanceof LoggerContext loggerContext)) {
            return;
        }
        factory.setConfigManager(configManager);
        loggerContext.reconfigure();
        log.info("Logging reconfigured: {}", factory);
    }
}
