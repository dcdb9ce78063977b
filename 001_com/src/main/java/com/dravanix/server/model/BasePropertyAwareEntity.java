/*
 * An entity that carries named properties. A property holds any serializable value, such as a
 * user's activation key or a group's configuration value.
 */
package com.dravanix.server.model;

import com.dravanix.model.IPropertyProvider;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.FetchType;
import jakarta.persistence.MapKeyColumn;
import jakarta.persistence.MappedSuperclass;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.hibernate.annotations.BatchSize;
import org.hibernate.envers.NotAudited;

@MappedSuperclass
public abstract class BasePropertyAwareEntity extends BaseEntity implements IPropertyProvider {

    private static final long serialVersionUID = 1L;

    @ElementCollection(fetch = FetchType.EAGER)
    @MapKeyColumn(name = "propertyKey", nullable = false)
    @Column(name = "propertyValue", length = 16777215)
    @BatchSize(size = 25)
    @NotAudited
    private Map<String, Serializable> properties = new HashMap<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T getProperty(String key) {
        return (T) properties.get(key);
    }

    public void addProperty(String key, Serializable value) {
        properties.put(key, value);
    }

    public void removeProperty(String key) {
        properties.remove(key);
    }

    /**
     * Drops the properties, before the entity is deleted.
     */
    public void release() {
        properties.clear();
    }
}
