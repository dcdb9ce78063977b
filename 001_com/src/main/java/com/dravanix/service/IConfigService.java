/*
 * Configuration access for the web layer's user group page: values in effect globally or for a
 * group, in their stored or text form, the group-settable properties by config group, and saving a
 * group's own values.
 */
package com.dravanix.service;

import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.model.IPropertyProvider;
import com.dravanix.model.IUserGroup;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IConfigService {

    Boolean findValueBoolean(String key);

    Serializable findValue(String key);

    /**
     * The value in effect for the group or user: its own value, else the global one.
     */
    <T extends Serializable> T findValueOnPropertyProvider(String key, IPropertyProvider propertyProvider);

    /**
     * As findValueOnPropertyProvider, in the text form of the property's type; null for no value.
     */
    String findValueStringOnPropertyProvider(String key, IPropertyProvider propertyProvider);

    /**
     * The properties that may be set per group and are not hidden, by the name of their config
     * group; config groups without such properties are left out.
     */
    Map<String, List<IPropertyDefinition>> findGroupedPropertyDefinitionsForUserGroups();

    /**
     * Stores the values as the group's own: a String is read as the type's text form, an empty one
     * drops the group's value so the global one applies. All values are converted and validated
     * before any is stored.
     *
     * @throws com.dravanix.config.manager.ConfigException for an unknown key, a property that can't
     *                                                     be set per group or a value that does not fit
     */
    void saveValues(Map<String, Object> values, IUserGroup userGroup);
}
