/*
 * Answers whether a release flag is switched on, reading the setting from Spring's Environment on
 * every call. Besides the dravanix.releaseFlags.* switches any boolean setting can be asked for,
 * which lets the config manager treat a release flag as a condition of a config group.
 */
package com.dravanix.config.resolver;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.core.convert.ConversionException;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
public class ReleaseFlagResolver {

    private final Environment environment;

    /**
     * True only when the setting is present and reads as true; a value that is no boolean counts
     * as off.
     */
    public boolean isReleaseFlagEnabled(String key) {
        try {
            return environment.getProperty(key, Boolean.class, Boolean.FALSE);
        } catch (ConversionException e) {
            log.warn("Release flag {} is not a boolean, treating it as off", key);
            return false;
        }
    }
}
