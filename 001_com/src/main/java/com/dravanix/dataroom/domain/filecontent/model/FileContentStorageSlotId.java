/*
 * The storage slot that holds a file's content (the slot uuid the storage layer knows).
 */
package com.dravanix.dataroom.domain.filecontent.model;

import java.util.UUID;

import lombok.Value;

@Value(staticConstructor = "from")
public class FileContentStorageSlotId {

    UUID id;

    @Override
    public String toString() {
        return id.toString();
    }
}
