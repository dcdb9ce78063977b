/*
 * The id of a file held in storage: its storage slot uuid.
 */
package com.dravanix.storage.file;

import java.util.UUID;

import lombok.Value;

@Value(staticConstructor = "from")
public class StoredFileId {

    UUID id;

    /**
     * @throws IllegalArgumentException for a text that is no uuid
     */
    public static StoredFileId from(String id) {
        return from(UUID.fromString(id));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
