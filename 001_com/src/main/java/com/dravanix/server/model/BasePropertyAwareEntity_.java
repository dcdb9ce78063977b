/*
 * JPA static metamodel of BasePropertyAwareEntity, filled by the persistence provider.
 */
package com.dravanix.server.model;

import jakarta.persistence.metamodel.MapAttribute;
import jakarta.persistence.metamodel.MappedSuperclassType;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.io.Serializable;

@StaticMetamodel(BasePropertyAwareEntity.class)
public abstract class BasePropertyAwareEntity_ {

    /**
     * The properties attribute's name as text, for APIs that take attribute names rather than
     * typed attributes.
     */
    public static final String PROPERTIES = "properties";

    public static volatile MappedSuperclassType<BasePropertyAwareEntity> class_;
    /**
     * Typed handle of the properties map, with String keys and Serializable values, for criteria
     * queries; it stays null until the persistence provider fills it.
     */
    public static volatile MapAttribute<BasePropertyAwareEntity, String, Serializable> properties;
}
