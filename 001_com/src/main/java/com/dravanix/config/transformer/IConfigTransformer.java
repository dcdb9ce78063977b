/*
 * Normalises a value before the config manager validates and stores it. Every transformer sees
 * every saved value and changes only those of the properties it is made for.
 */
package com.dravanix.config.transformer;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

public interface IConfigTransformer {

    /**
     * The value to store; the given value where the transformer does not apply.
     */
    Serializable transform(IPropertyDefinition definition, Serializable value);
}
