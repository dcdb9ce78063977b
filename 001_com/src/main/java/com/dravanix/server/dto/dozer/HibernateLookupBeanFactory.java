/*
 * The Dozer bean factory that the mappings into entity types name (hibernateLookupBeanFactory):
 * instead of a fresh object it hands the mapper the stored entity whose uuid the source carries,
 * so mapping a DTO back updates the entity it was made from. A source without a uuid, or with one
 * that no stored entity has, gets a new instance of the target type.
 */
package com.dravanix.server.dto.dozer;

import com.dravanix.model.IUUIDAware;
import com.github.dozermapper.core.BeanFactory;
import com.github.dozermapper.core.MappingException;
import com.github.dozermapper.core.config.BeanContainer;

import jakarta.persistence.Entity;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class HibernateLookupBeanFactory implements BeanFactory {

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    public Object createBean(Object source, Class<?> sourceClass, String targetBeanId, BeanContainer beanContainer) {
        final Class<?> targetClass = beanContainer.getClassLoader().loadClass(targetBeanId);
        if (targetClass.isAnnotationPresent(Entity.class)
                && source instanceof IUUIDAware uuidAware
                && StringUtils.isNotEmpty(uuidAware.getUuid())) {
            final Object stored = findByUuid(targetClass, uuidAware.getUuid());
            if (stored != null) {
                return stored;
            }
        }
        return newInstance(targetClass);
    }

    private Object findByUuid(Class<?> entityClass, String uuid) {
        // The entity name comes from the metamodel, the uuid is bound as a parameter.
        final String entityName = entityManager.getMetamodel().entity(entityClass).getName();
        final List<?> found = entityManager
                .createQuery("select e from " + entityName + " e where e.uuid = :uuid", entityClass)
                .setParameter("uuid", uuid)
                .getResultList();
        return found.isEmpty() ? null : found.getFirst();
    }

    /**
     * Entities keep their no-argument constructor protected for JPA, so it is made accessible.
     */
    private static Object newInstance(Class<?> targetClass) {
        try {
            final Constructor<?> constructor = targetClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new MappingException("Cannot create an instance of " + targetClass.getName(), e);
        }
    }
}
