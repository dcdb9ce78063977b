/*
 * An IResource over a Spring Resource, as the resource pattern resolver returns it.
 */
package com.dravanix.resolver;

import java.io.IOException;
import java.io.InputStream;

import lombok.RequiredArgsConstructor;

import org.springframework.core.io.Resource;

/**
 * Adapts a Spring Resource to IResource by forwarding each call, so IResource callers never handle
 * Spring types.
 */
@RequiredArgsConstructor
public class SpringResource implements IResource {

    private final Resource resource;

    @Override
    public String getName() {
        return resource.getFilename();
    }

    @Override
    public String getAbsolutePath() {
        try {
            // A resource with no URL form throws IOException here; its description is returned
            // instead, so messages still name it.
            return resource.getURL().toExternalForm();
        } catch (IOException e) {
            return resource.getDescription();
        }
    }

    @Override
    public InputStream openInputStream() throws IOException {
        return resource.getInputStream();
    }
}
