/*
 * Told by the config manager about every batch of saved values. Before the batch is stored a
 * listener may refuse it by throwing ConfigException; after it is stored, listeners react to the
 * new values.
 */
package com.dravanix.config.listener;

import com.dravanix.config.model.IPropertyChange;

import java.util.Collection;

public interface IConfigListener {

    /**
     * Called before anything of the batch is stored.
     *
     * @throws com.dravanix.config.manager.ConfigException to refuse the whole batch
     */
    void beforeSaveValues(Collection<IPropertyChange> propertyChanges);

    /**
     * Called once the batch is stored and the new values are in effect.
     */
    void afterSaveValues(Collection<IPropertyChange> propertyChanges);
}
