/*
 * One value change handed to the config listeners before and after it is stored. A global change
 * has no property provider; a change on a user group or a user names it, and then also carries the
 * value the provider itself held before.
 */
package com.dravanix.config.model;

import com.dravanix.model.IPropertyProvider;

import java.io.Serializable;
import java.util.Optional;

public interface IPropertyChange {

    IPropertyDefinition getPropertyDefinition();

    /**
     * The group or user the value is set on; empty for a global value.
     */
    Optional<IPropertyProvider> getPropertyProvider();

    /**
     * The value in effect before the change.
     */
    Serializable getOldValue();

    /**
     * The value the provider itself held before the change; null for a global change or when the
     * provider had none.
     */
    Serializable getOldGroupValue();

    Serializable getNewValue();
}
