/*
 * Common base of the config types: it holds the type name and the class of the values, turns
 * conversion failures into ConfigException and checks that a value has the right class before the
 * type's own rules run. Subclasses supply the parsing and, where needed, the rules and the text
 * form.
 */
package com.dravanix.config.type;

import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

public abstract class BaseConfigType implements IConfigType {

    private final String typeName;

    private final Class<? extends Serializable> valueClass;

    protected BaseConfigType(String typeName, Class<? extends Serializable> valueClass) {
        this.typeName = typeName;
        this.valueClass = valueClass;
    }

    @Override
    public String getTypeName() {
        return typeName;
    }

    @Override
    public Serializable convertFromString(String text, IPropertyDefinition definition) {
        if (text == null) {
            return null;
        }
        try {
            return fromString(text, definition);
        } catch (ConfigException e) {
            throw e;
        } catch (RuntimeException e) {
            throw invalid(definition);
        }
    }

    @Override
    public String convertToString(Serializable value, IPropertyDefinition definition) {
        return value == null ? null : toString(value, definition);
    }

    @Override
    public void validate(Serializable value, IPropertyDefinition definition) {
        if (value == null) {
            return;
        }
        if (!valueClass.isInstance(value)) {
            throw invalid(definition);
        }
        check(value, definition);
    }

    @Override
    public boolean isConvertedExplicitlyToString() {
        return false;
    }

    /**
     * Parses a non-null text; any runtime exception counts as invalid text.
     */
    protected abstract Serializable fromString(String text, IPropertyDefinition definition);

    protected String toString(Serializable value, IPropertyDefinition definition) {
        return String.valueOf(value);
    }

    /**
     * The type's own rules for a non-null value of the right class; none by default.
     */
    protected void check(Serializable value, IPropertyDefinition definition) {
    }

    protected static ConfigException invalid(IPropertyDefinition definition) {
        String key = definition == null ? null : definition.getName();
        return new ConfigException(ConfigException.VALUE_INVALID, key, key);
    }

    @Override
    public String toString() {
        return typeName;
    }
}
