/*
 * Use case of the config domain: reads one configuration property by key through the config
 * manager. A key that the config definition does not name is a failure, not an empty value.
 */
package com.dravanix.config.application;

import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigError;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.domain.commons.model.Result;

import io.vavr.control.Either;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LoadConfig {

    private final IConfigManager configManager;

    /**
     * The property with the value in effect; a failure with "config.key.unknown" for a key that
     * names no property.
     */
    public Either<ConfigError, Config> load(ConfigKey key) {
        if (!configManager.containsProperty(key.getKey())) {
            return Result.fail(ConfigError.of(key, ConfigException.KEY_UNKNOWN));
        }
        return Result.success(new Config(key, configManager.findValue(key.getKey()),
                configManager.findValueString(key.getKey())));
    }
}
