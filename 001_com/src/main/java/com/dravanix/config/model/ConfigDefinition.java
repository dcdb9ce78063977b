/*
 * The parsed config definition: the groups in definition order and all their properties by key.
 * Conversion and validation go to the config type of the property a key names.
 */
package com.dravanix.config.model;

import com.dravanix.config.manager.ConfigException;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds two insertion-ordered lookups once, in the constructor: groups by name, and all groups'
 * properties flattened into one map by key. Both are wrapped unmodifiable and no other reference
 * to them is kept, so the definition stays fixed after construction. convertFromString and
 * validate share one lookup that rejects an unknown key before the property's config type is asked
 * to do the work.
 */
public class ConfigDefinition implements IConfigDefinition {

    private final Map<String, IPropertyGroupDefinition> groups;

    private final Map<String, IPropertyDefinition> properties;

    /**
     * @throws IllegalArgumentException when two groups share a name or two properties a key
     */
    public ConfigDefinition(List<IPropertyGroupDefinition> groupDefinitions) {
        var groupsByName = new LinkedHashMap<String, IPropertyGroupDefinition>();
        var propertiesByName = new LinkedHashMap<String, IPropertyDefinition>();
        for (var group : groupDefinitions) {
            // putIfAbsent hands back the earlier group when the name is taken, so a duplicate
            // fails at once instead of silently replacing the first.
            if (groupsByName.putIfAbsent(group.getName(), group) != null) {
                throw new IllegalArgumentException("Config group '" + group.getName() + "' is defined twice");
            }
            for (var property : group.getPropertyDefinitions()) {
                // Keys must be unique across all groups, not just within one, so each key maps to
                // exactly one definition.
                if (propertiesByName.putIfAbsent(property.getName(), property) != null) {
                    throw new IllegalArgumentException("Config property '" + property.getName() + "' is defined twice");
                }
            }
        }
        this.groups = Collections.unmodifiableMap(groupsByName);
        this.properties = Collections.unmodifiableMap(propertiesByName);
    }

    @Override
    public Map<String, IPropertyGroupDefinition> getPropertyGroupDefinitionsAsMap() {
        return groups;
    }

    @Override
    public Map<String, IPropertyDefinition> getPropertyDefinitionsAsMap() {
        return properties;
    }

    @Override
    public Serializable convertFromString(String key, String text) {
        var definition = definitionOf(key);
        return definition.getConfigType().convertFromString(text, definition);
    }

    @Override
    public void validate(String key, Serializable value) {
        var definition = definitionOf(key);
        definition.getConfigType().validate(value, definition);
    }

    private IPropertyDefinition definitionOf(String key) {
        var definition = properties.get(key);
        if (definition == null) {
            // Throwing here gives callers a ConfigException for an unknown key rather than a
            // NullPointerException on getConfigType.
            throw new ConfigException(ConfigException.KEY_UNKNOWN, key, key);
        }
        return definition;
    }
}
