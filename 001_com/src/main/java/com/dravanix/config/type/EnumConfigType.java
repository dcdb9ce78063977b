/*
 * A config type whose value is a constant of an enum; the text form is the constant's name, read
 * in any letter case. The empty text means no value.
 */
package com.dravanix.config.type;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;
import java.util.Arrays;

public class EnumConfigType<E extends Enum<E>> extends BaseConfigType {

    private final Class<E> enumClass;

    public EnumConfigType(String typeName, Class<E> enumClass) {
        super(typeName, enumClass);
        this.enumClass = enumClass;
    }

    @Override
    protected Serializable fromString(String text, IPropertyDefinition definition) {
        String trimmed = text.trim();
        if (trimmed.isEmpty()) {
            return null;
        }
        return Arrays.stream(enumClass.getEnumConstants())
                .filter(constant -> constant.name().equalsIgnoreCase(trimmed))
                .findFirst()
                .orElseThrow(() -> invalid(definition));
    }

    @Override
    protected String toString(Serializable value, IPropertyDefinition definition) {
        return ((Enum<?>) value).name();
    }
}
