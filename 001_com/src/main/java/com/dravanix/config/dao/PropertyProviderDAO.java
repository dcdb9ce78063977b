/*
 * Stores the global configuration values as GlobalProperty rows through JPA. A save of several
 * values runs in one transaction, so a batch is stored completely or not at all.
 */
package com.dravanix.config.dao;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public class PropertyProviderDAO implements IPropertyProviderDAO {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public Map<String, Serializable> findGlobalValues() {
        return toMap(entityManager.createQuery("select p from GlobalProperty p", GlobalProperty.class).getResultList());
    }

    @Override
    @Transactional(readOnly = true)
    public Map<String, Serializable> findGlobalValues(Collection<String> keys) {
        if (keys.isEmpty()) {
            return Map.of();
        }
        return toMap(entityManager.createQuery("select p from GlobalProperty p where p.propertyKey in :keys", GlobalProperty.class)
                             .setParameter("keys", keys)
                             .getResultList());
    }

    @Override
    @Transactional
    public void saveGlobalValues(Map<String, Serializable> values) {
        values.forEach((key, value) -> {
            var property = entityManager.find(GlobalProperty.class, key);
            if (property == null) {
                entityManager.persist(new GlobalProperty(key, value));
            } else {
                property.setPropertyValue(value);
            }
        });
    }

    private static Map<String, Serializable> toMap(List<GlobalProperty> properties) {
        // HashMap, as a stored null is kept as a value.
        var values = new HashMap<String, Serializable>();
        properties.forEach(property -> values.put(property.getPropertyKey(), property.getPropertyValue()));
        return values;
    }
}
