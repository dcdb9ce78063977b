/*
 * A group of configuration properties, such as config.group.storage. A group that requires a
 * licence is a module, switched by its "<name>.enabled" property. Its conditions name boolean keys
 * that must be true (conditionalOn) or must not be true (conditionalOnNot) for the group to apply.
 */
package com.dravanix.config.model;

import java.util.List;
import java.util.Map;

public interface IPropertyGroupDefinition {

    String getName();

    boolean isHidden();

    boolean isRequiresLicense();

    List<String> getConditionalOn();

    List<String> getConditionalOnNot();

    /**
     * The properties in definition order.
     */
    List<IPropertyDefinition> getPropertyDefinitions();

    /**
     * The properties by key, in definition order.
     */
    Map<String, IPropertyDefinition> getPropertyDefinitionsAsMap();
}
