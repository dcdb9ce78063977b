/*
 * Stores the global configuration values, those set for the whole server rather than for a user
 * group or a user (which live in the group's or user's own properties). Values are kept as
 * serialized objects; a stored null is a value too ("none"), so it is not replaced by the default.
 */
package com.dravanix.config.dao;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface IPropertyProviderDAO {

    /**
     * All stored global values by key; a key stored without a value maps to null.
     */
    Map<String, Serializable> findGlobalValues();

    /**
     * The stored global values of the given keys; keys with nothing stored are absent.
     */
    Map<String, Serializable> findGlobalValues(Collection<String> keys);

    /**
     * Stores the values, null ones included, in one transaction.
     */
    void saveGlobalValues(Map<String, Serializable> values);
}
