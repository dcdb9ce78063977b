/*
 * Converts between the entities and their transfer objects through the Dozer mapper that
 * RestConfiguration builds from dto-mappings.xml. Mapping into an entity type starts from the
 * stored entity of the same uuid (the mappings name the lookup bean factory for that), so a mapped
 * DTO comes back as the entity it stands for, with the DTO's values merged in.
 */
package com.dravanix.server.dto;

import com.github.dozermapper.core.Mapper;
import com.github.dozermapper.core.MappingException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Log4j2
@Component
public class DTOAssembler {

    private final Mapper mapper;

    public DTOAssembler(@Qualifier("dtoAssembler") Mapper mapper) {
        this.mapper = mapper;
    }

    /**
     * The source mapped to the destination type; null for a null source and for a source the
     * mapper cannot map, which is logged. A source that already is of the destination type is
     * returned as it is, so an entity is never copied into a second instance of itself.
     */
    public <T> T map(Object source, Class<T> destinationClass) {
        if (source == null) {
            return null;
        }
        if (destinationClass.isInstance(source)) {
            return destinationClass.cast(source);
        }
        try {
            return mapper.map(source, destinationClass);
        } catch (MappingException e) {
            log.error("Could not map {} to {}", source.getClass().getName(), destinationClass.getName(), e);
            return null;
        }
    }

    /**
     * Every element mapped as map does it, in the source's order: a set gives a set, any other
     * collection a list, which callers cast to the collection type they expect. Elements that
     * cannot be mapped are left out. Null for a null source.
     */
    public Collection<?> mapCollection(Collection<?> sources, Class<?> destinationClass) {
        if (sources == null) {
            return null;
        }
        final Collection<Object> result = sources instanceof Set<?>
                ? new LinkedHashSet<>(sources.size())
                : new ArrayList<>(sources.size());
        for (Object source : sources) {
            final Object mapped = map(source, destinationClass);
            if (mapped != null) {
                result.add(mapped);
            }
        }
        return result;
    }

    /**
     * Copies the source's values onto the given destination object by the same mapping rules; a
     * null source changes nothing.
     *
     * @throws MappingException when the values cannot be copied
     */
    public void merge(Object source, Object destination) {
        if (source == null) {
            return;
        }
        mapper.map(source, destination);
    }
}
