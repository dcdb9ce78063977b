/*
 * The config type of switches. The text form is "true" or "false" in any letter case; the empty
 * text means no value.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

public class BooleanConfigType extends BaseConfigType {

    public BooleanConfigType() {
        super("boolean", Boolean.class);
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        if ("true".equalsIgnoreCase(trimmed)) {
            return Boolean.TRUE;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return Boolean.FALSE;
        }
        throw invalid(definition);
    }
}
