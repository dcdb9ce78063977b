/*
 * The key of a configuration property as a value, e.g. "dravanix.init.submitbox.template"; the
 * text form is the plain key.
 */
package com.dravanix.config.application.dto;

import lombok.Value;

@Value(staticConstructor = "of")
public class ConfigKey {

    String key;

    @Override
    public String toString() {
        return key;
    }
}
