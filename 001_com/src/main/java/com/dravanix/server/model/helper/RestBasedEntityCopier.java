/*
 * Makes detached copies of entities: a new instance of the entity's class (never a proxy) whose
 * bean properties are taken from the source, while id and uuid stay the copy's own. The REST class
 * given picks the properties copied; without one every writable property of the entity is.
 * Collection values are copied into new collections, so the copy shares no collection instance
 * with the source.
 */
package com.dravanix.server.model.helper;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.stereotype.Component;

@Component
public class RestBasedEntityCopier {

    private static final Set<String> IDENTITY_PROPERTIES = Set.of("id", "uuid");

    public <T> T detachedCopy(T source) {
        T entity = unproxy(source);
        return detachedCopy(entity, entity.getClass());
    }

    public <T> T detachedCopy(T source, Class<?> restClass) {
        T entity = unproxy(source);
        @SuppressWarnings("unchecked")
        T copy = (T) BeanUtils.instantiateClass(entity.getClass());
        detachedCopyInto(copy, entity, restClass);
        return copy;
    }

    /**
     * Copies into an existing target the properties of the REST class that the source can read
     * and the target can write.
     */
    public <T> void detachedCopyInto(T target, T source, Class<?> restClass) {
        BeanWrapper from = PropertyAccessorFactory.forBeanPropertyAccess(unproxy(source));
        BeanWrapper to = PropertyAccessorFactory.forBeanPropertyAccess(target);
        for (PropertyDescriptor property : BeanUtils.getPropertyDescriptors(restClass)) {
            String name = property.getName();
            if (!IDENTITY_PROPERTIES.contains(name) && from.isReadableProperty(name) && to.isWritableProperty(name)) {
                to.setPropertyValue(name, detach(from.getPropertyValue(name)));
            }
        }
    }

    private static Object detach(Object value) {
        if (value instanceof List<?> list) {
            return new ArrayList<>(list);
        }
        if (value instanceof Set<?> set) {
            return new HashSet<>(set);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T> T unproxy(T entity) {
        return (T) Hibernate.unproxy(entity);
    }
}
