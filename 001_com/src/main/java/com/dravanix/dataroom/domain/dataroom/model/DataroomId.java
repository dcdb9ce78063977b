/*
 * The identity of a data room in the domain model: the data room's uuid as a value object. Two
 * ids are equal when their uuids are, and the text form is the plain uuid.
 */
package com.dravanix.dataroom.domain.dataroom.model;

import java.util.Objects;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class DataroomId {

    private final UUID id;

    private DataroomId(UUID id) {
        this.id = id;
    }

    /**
     * @throws NullPointerException if the uuid is null
     */
    public static DataroomId from(UUID id) {
        return new DataroomId(Objects.requireNonNull(id, "data room id"));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
