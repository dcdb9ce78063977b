/*
 * A location, possibly with wildcards, that names resources to resolve, for example
 * "classpath:META-INF/config/templates/disclaimer/*txt". The constructor taking the location
 * string lets Spring turn an @Value string into a reference.
 */
package com.dravanix.resolver;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class PathResourceReference {

    private final String path;

    public PathResourceReference(final String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        return path;
    }
}
