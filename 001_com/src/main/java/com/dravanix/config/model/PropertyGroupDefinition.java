/*
 * A property group as XMLConfigDefinitionResource reads it from the config definition. It keeps
 * its properties in definition order, both as a list and by key.
 */
package com.dravanix.config.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * Holds one group's settings as passed in, with a Lombok getter for each field. The lists are
 * copied immutably, and the properties are also indexed by name in their given order.
 */
@Getter
public class PropertyGroupDefinition implements IPropertyGroupDefinition {

    private final String name;

    private final boolean hidden;

    private final boolean requiresLicense;

    private final List<String> conditionalOn;

    private final List<String> conditionalOnNot;

    private final List<IPropertyDefinition> propertyDefinitions;

    private final Map<String, IPropertyDefinition> propertyDefinitionsAsMap;

    public PropertyGroupDefinition(String name, boolean hidden, boolean requiresLicense, List<String> conditionalOn,
                                   List<String> conditionalOnNot, List<IPropertyDefinition> propertyDefinitions) {
        this.name = name;
        this.hidden = hidden;
        this.requiresLicense = requiresLicense;
        // List.copyOf rejects null lists and elements and takes a snapshot, so later changes to
        // the caller's lists do not show through.
        this.conditionalOn = List.copyOf(conditionalOn);
        this.conditionalOnNot = List.copyOf(conditionalOnNot);
        this.propertyDefinitions = List.copyOf(propertyDefinitions);
        var byName = new LinkedHashMap<String, IPropertyDefinition>();
        // With a repeated property name, the map keeps the first position but the later
        // definition, so list and map then differ.
        propertyDefinitions.forEach(definition -> byName.put(definition.getName(), definition));
        this.propertyDefinitionsAsMap = Collections.unmodifiableMap(byName);
    }

    @Override
    public String toString() {
        return name;
    }
}
