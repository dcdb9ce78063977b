/*
 * A content reference to a file on the server's disk, for example the active file of a log.
 */
package com.dravanix.content;

import java.net.URI;
import java.nio.file.Path;

public record FileContentReference(Path file) implements IContentReference {

    @Override
    public URI getUri() {
        return file.toUri();
    }
}
