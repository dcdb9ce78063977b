/*
 * Resolves a location such as "classpath:config-definition.xml" or a file path to a readable
 * resource, so readers of definition files need not know where the file lives.
 */
package com.dravanix.resolver;

import org.springframework.core.io.Resource;

public interface IResourceResolver {

    /**
     * The resource at the location; it may not exist, which the caller checks.
     */
    Resource resolve(String location);
}
