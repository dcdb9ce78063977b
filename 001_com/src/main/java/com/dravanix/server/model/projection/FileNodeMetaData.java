/*
 * The descriptive columns of a file node (uuid, name, size and last modification), read without
 * loading the entity, e.g. to write a zip entry header.
 */
package com.dravanix.server.model.projection;

public interface FileNodeMetaData {

    String getUuid();

    String getName();

    long getContentLength();

    /**
     * Epoch milliseconds of the file's last modification.
     */
    long getLastModified();
}
