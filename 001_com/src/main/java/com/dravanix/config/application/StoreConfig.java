/*
 * Use case of the config domain: stores one global configuration value by key through the config
 * manager, which converts and validates it, saves it and tells the config listeners. A failure is
 * answered, not thrown.
 */
package com.dravanix.config.application;

import com.dravanix.config.application.dto.ConfigError;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.manager.IConfigManager;

import java.io.Serializable;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Service;

@Log4j2
@Service
@RequiredArgsConstructor
public class StoreConfig {

    private final IConfigManager configManager;

    /**
     * Empty when the value was stored. Otherwise the error: the config manager's message code for
     * an unknown key or a value that does not fit (or that a listener refuses), or the failure
     * of the database.
     */
    public Optional<ConfigError> storeValue(ConfigKey key, Serializable value) {
        try {
            configManager.saveValue(key.getKey(), value);
            return Optional.empty();
        } catch (ConfigException e) {
            return Optional.of(ConfigError.of(key, e.getMessage()));
        } catch (DataAccessException e) {
            log.error("Could not store config value {}", key, e);
            return Optional.of(ConfigError.of(key, e.getMessage()));
        }
    }
}
