/*
 * Why LoadConfig or StoreConfig failed for a key: the config subsystem's message code, e.g.
 * "config.key.unknown" or "config.value.invalid", or the storage failure.
 */
package com.dravanix.config.application.dto;

import lombok.Value;

@Value(staticConstructor = "of")
public class ConfigError {

    ConfigKey key;

    String reason;
}
