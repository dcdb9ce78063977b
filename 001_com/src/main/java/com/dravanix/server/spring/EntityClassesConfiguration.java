/*
 * Finds the entity classes of the server, the set PersistenceConfiguration takes as
 * "entityClasses" to know which packages hold managed types.
 */
package com.dravanix.server.spring;

import jakarta.persistence.Entity;

import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * The bean is a plain set of classes, so no method proxying is needed.
 */
@Configuration(proxyBeanMethods = false)
public class EntityClassesConfiguration {

    /**
     * The scan covers this package and all of its subpackages.
     */
    static final String BASE_PACKAGE = "com.dravanix";

    @Bean("entityClasses")
    public Set<Class<?>> entityClasses() {
        // Passing false disables the default filters, so classes with @Component and similar
        // annotations do not match; only the @Entity filter applies.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Entity.class));
        // Each candidate's class name is resolved with this class's loader; the resulting set has
        // no defined order.
        return scanner.findCandidateComponents(BASE_PACKAGE).stream()
                .map(entity -> ClassUtils.resolveClassName(entity.getBeanClassName(), EntityClassesConfiguration.class.getClassLoader()))
                .collect(Collectors.toSet());
    }
}
