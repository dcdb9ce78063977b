/*
 * The definition of one configuration property as the config definition declares it: its key, its
 * type and default, where it may be set (global, per group or per user) and how the settings form
 * treats it. Free attributes such as "read", "write" or "uiParent" come from the definition's
 * attribute elements.
 */
package com.dravanix.config.model;

import com.dravanix.config.type.IConfigType;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface IPropertyDefinition {

    String getName();

    IConfigType getConfigType();

    /**
     * The default converted by the config type, or null when the property has none.
     */
    Serializable getDefaultValue();

    /**
     * "global", "group" (may be set per user group) or "user" (may be set per user).
     */
    String getScope();

    /**
     * A secure value is never shown or logged.
     */
    boolean isSecure();

    boolean isHidden();

    boolean isReadOnly();

    boolean isRestartRequired();

    /**
     * The section of the settings form the property is shown in; "default" unless declared.
     */
    String getUiGroup();

    /**
     * Keys that must be true for the property to apply; empty when there are none.
     */
    List<String> getConditionalOn();

    boolean isDeprecatedHint();

    String getDeprecatedLink();

    Map<String, String> getAttributes();

    /**
     * The authority (role name) needed to change the value: the "write" attribute, or ROLE_ROOT when
     * the definition names none.
     */
    String getWritable();
}
