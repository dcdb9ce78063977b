/*
 * The value change the config manager builds for each key it saves and hands to the config
 * listeners. It is immutable; a global change is built without a property provider.
 */
package com.dravanix.config.model;

import com.dravanix.model.IPropertyProvider;

import java.io.Serializable;
import java.util.Optional;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class PropertyChange implements IPropertyChange {

    private final IPropertyDefinition propertyDefinition;

    private final IPropertyProvider provider;

    private final Serializable oldValue;

    private final Serializable oldGroupValue;

    private final Serializable newValue;

    @Override
    public Optional<IPropertyProvider> getPropertyProvider() {
        return Optional.ofNullable(provider);
    }
}
