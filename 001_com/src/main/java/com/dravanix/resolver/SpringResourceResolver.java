/*
 * Resolves locations with Spring's resource loading: "classpath:" and URL locations through the
 * application context's resource loader, anything else as a path in the file system, relative to
 * the working directory unless absolute.
 */
package com.dravanix.resolver;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.io.support.ResourcePatternUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ResourceUtils;

@Component
@RequiredArgsConstructor
public class SpringResourceResolver implements IResourceResolver {

    private final ResourceLoader resourceLoader;

    @Override
    public Resource resolve(String location) {
        if (location.startsWith(ResourceLoader.CLASSPATH_URL_PREFIX) || ResourceUtils.isUrl(location)) {
            return resourceLoader.getResource(location);
        }
        return new FileSystemResource(location);
    }

    /**
     * Every resource the reference's location names; a location with wildcards, such as
     * "classpath:some/folder/*txt", gives each matching file.
     */
    public List<IResource> resolve(final PathResourceReference reference) throws IOException {
        final Resource[] resources =
                ResourcePatternUtils.getResourcePatternResolver(resourceLoader).getResources(reference.getPath());
        return Arrays.stream(resources).<IResource>map(SpringResource::new).toList();
    }
}
