/*
 * A property as XMLConfigDefinitionResource reads it from the config definition. The default is
 * held already converted by the property's config type. The static isPasswordType tells callers
 * that have only the interface whether a property holds a password.
 */
package com.dravanix.config.model;

import com.dravanix.config.type.IConfigType;
import com.dravanix.config.type.PasswordConfigType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class PropertyDefinition implements IPropertyDefinition {

    /**
     * The authority that may change a property whose definition has no "write" attribute.
     */
    public static final String DEFAULT_WRITE_AUTHORITY = "ROLE_ROOT";

    private final String name;

    private final IConfigType configType;

    private final Serializable defaultValue;

    private final String scope;

    private final boolean secure;

    private final boolean hidden;

    private final boolean readOnly;

    private final boolean restartRequired;

    private final String uiGroup;

    private final List<String> conditionalOn;

    private final boolean deprecatedHint;

    private final String deprecatedLink;

    private final Map<String, String> attributes;

    @Override
    public String getWritable() {
        return attributes.getOrDefault("write", DEFAULT_WRITE_AUTHORITY);
    }

    public static boolean isPasswordType(IPropertyDefinition definition) {
        return definition.getConfigType() instanceof PasswordConfigType;
    }

    @Override
    public String toString() {
        // Only the key and the type: the default of a secure property must not reach a log.
        return name + " (" + configType.getTypeName() + ")";
    }
}
