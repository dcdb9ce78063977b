/*
 * Reads overrides of configuration values from Spring's Environment, which holds the
 * secutransfer*.properties files of the home folder's config folder, system properties and
 * environment variables. A key is overridden when the Environment has a property of that name.
 */
package com.dravanix.config.resource;

import lombok.RequiredArgsConstructor;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class EnvironmentShadowResource implements IShadowResource {

    private final Environment environment;

    @Override
    public String findShadowValue(String key) {
        return environment.getProperty(key);
    }
}
