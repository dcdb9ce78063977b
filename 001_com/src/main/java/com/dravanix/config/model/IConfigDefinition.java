/*
 * All configuration groups and properties as one parsed config definition. Besides the lookups it
 * converts a value from its text form and validates a value, each by the type of the property the
 * key names; both throw ConfigException for unknown keys and unfit values.
 */
package com.dravanix.config.model;

import java.io.Serializable;
import java.util.Map;

public interface IConfigDefinition {

    /**
     * The groups by name, in definition order.
     */
    Map<String, IPropertyGroupDefinition> getPropertyGroupDefinitionsAsMap();

    /**
     * The properties of all groups by key, in definition order.
     */
    Map<String, IPropertyDefinition> getPropertyDefinitionsAsMap();

    Serializable convertFromString(String key, String text);

    void validate(String key, Serializable value);
}
