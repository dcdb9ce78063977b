/*
 * The config type of objects the program stores for itself, such as the storage's secret key.
 * They have no text form: only the empty text converts (to no value), and the text shown for a
 * value names only its class, so its content never leaves the store.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

public class SerializableConfigType extends BaseConfigType {

    public SerializableConfigType() {
        super("serializable", Serializable.class);
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        // Only "no value" has a text form.
        if (text.isBlank()) {
            return null;
        }
        throw invalid(definition);
    }

    @Override
    protected String toString(Serializable value, IPropertyDefinition definition) {
        return value.getClass().getName();
    }
}
