/*
 * The identity of a data room file: its uuid as a value object; the text form is the plain uuid.
 */
package com.dravanix.domain.commons.model;

import java.util.Objects;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class FileId {

    private final UUID id;

    private FileId(UUID id) {
        this.id = id;
    }

    public static FileId from(UUID id) {
        return new FileId(Objects.requireNonNull(id, "file id"));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
