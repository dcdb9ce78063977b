/*
 * A config type whose value is an Integer written as a decimal number, e.g. a count of days or of
 * megabytes. An optional minimum bounds the value; the empty text means no value.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

public class IntegerConfigType extends BaseConfigType {

    private final Integer minimum;

    public IntegerConfigType(String typeName, Integer minimum) {
        super(typeName, Integer.class);
        this.minimum = minimum;
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? null : Integer.valueOf(trimmed);
    }

    @Override
    protected void check(Serializable value, IPropertyDefinition definition) {
        if (minimum != null && (Integer) value < minimum) {
            throw invalid(definition);
        }
    }
}
