/*
 * Base of config listeners that react to only some of the callbacks: each callback does nothing
 * unless overridden.
 */
package com.dravanix.config.listener;

import com.dravanix.config.model.IPropertyChange;

import java.util.Collection;

public abstract class AbstractConfigListenerAdapter implements IConfigListener {

    @Override
    public void beforeSaveValues(Collection<IPropertyChange> propertyChanges) {
    }

    @Override
    public void afterSaveValues(Collection<IPropertyChange> propertyChanges) {
    }
}
