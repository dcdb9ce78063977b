/*
 * The type of a configuration property: its name in the config definition, the conversion
 * between a value and its text form (as a default or an override holds it) and the check of a
 * value. Conversion and validation throw ConfigException for text or values that do not fit.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

public interface IConfigType {

    /**
     * The name the config definition's type attribute uses, e.g. "boolean".
     */
    String getTypeName();

    /**
     * The value for the text form; null for null. The definition may be null when no property is
     * at hand.
     */
    Serializable convertFromString(String text, IPropertyDefinition definition);

    /**
     * The text form of the value; null for null.
     */
    String convertToString(Serializable value, IPropertyDefinition definition);

    /**
     * Accepts null and values of this type that satisfy its rules.
     */
    void validate(Serializable value, IPropertyDefinition definition);

    /**
     * Whether the settings form shows the value in its text form rather than as it is.
     */
    boolean isConvertedExplicitlyToString();
}
