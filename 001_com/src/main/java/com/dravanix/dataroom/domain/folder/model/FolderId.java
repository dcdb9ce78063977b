/*
 * The identity of a folder in a data room: its uuid as a value object.
 */
package com.dravanix.dataroom.domain.folder.model;

import java.util.UUID;

import lombok.Value;

@Value(staticConstructor = "from")
public class FolderId {

    UUID id;

    @Override
    public String toString() {
        return id.toString();
    }
}
