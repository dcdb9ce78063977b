/*
 * Resolves content references to what they point at. Only file references resolve to a file: a
 * reference with a file URI gives that path, whether or not the file exists yet; a missing
 * reference or one of another scheme throws ContentReferenceException.
 */
package com.dravanix.content;

import java.nio.file.Path;

import org.springframework.stereotype.Component;

@Component
public class ContentReferenceResolver {

    public Path resolveReferenceToFile(IContentReference reference) throws ContentReferenceException {
        if (reference == null || reference.getUri() == null) {
            throw new ContentReferenceException("No content reference given");
        }
        if (!"file".equals(reference.getUri().getScheme())) {
            throw new ContentReferenceException("Content reference " + reference.getUri() + " does not point at a file");
        }
        return Path.of(reference.getUri());
    }
}
