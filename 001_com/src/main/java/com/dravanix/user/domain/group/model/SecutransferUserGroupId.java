/*
 * The identity of a user group in the domain model: the group's uuid as a value object. Two ids
 * are equal when their uuids are, so ids serve as map keys and set members, and the text form is
 * the plain uuid.
 */
package com.dravanix.user.domain.group.model;

import java.util.Objects;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class SecutransferUserGroupId {

    private final UUID id;

    private SecutransferUserGroupId(UUID id) {
        this.id = id;
    }

    /**
     * @throws NullPointerException if the uuid is null
     */
    public static SecutransferUserGroupId from(UUID id) {
        return new SecutransferUserGroupId(Objects.requireNonNull(id, "user group id"));
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
