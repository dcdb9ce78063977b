/*
 * Implemented by parts that read configuration values once the config manager is available.
 */
package com.dravanix.config.model;

import com.dravanix.config.manager.IConfigManager;

public interface IConfigManagerAware {

    void setConfigManager(IConfigManager configManager);
}
