/*
 * The Dozer converter that dto-mappings.xml names for a user's roles and groups: it turns a
 * collection of roles or user groups into the sorted set of their names, as the REST user shows
 * them. A missing collection gives an empty set.
 */
package com.dravanix.server.dto.dozer;

import com.dravanix.model.IRole;
import com.dravanix.model.IUserGroup;
import com.github.dozermapper.core.CustomConverter;
import com.github.dozermapper.core.MappingException;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

public class EntityNamesConverter implements CustomConverter {

    @Override
    public Object convert(Object existingDestinationFieldValue, Object sourceFieldValue,
                          Class<?> destinationClass, Class<?> sourceClass) {
        final Set<String> names = new TreeSet<>();
        if (sourceFieldValue instanceof Collection<?> entities) {
            for (Object entity : entities) {
                names.add(switch (entity) {
                    case IRole role -> role.getName();
                    case IUserGroup group -> group.getName();
                    default -> throw new MappingException("Cannot name a " + entity.getClass().getName());
                });
            }
        }
        return names;
    }
}
