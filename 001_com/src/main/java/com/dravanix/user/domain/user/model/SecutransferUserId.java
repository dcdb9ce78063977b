/*
 * The identity of a user account in the domain model: the account's uuid as a value object.
 * Two ids are equal when their uuids are, so ids serve as map keys and set members, and the
 * text form is the plain uuid. Ids are made through from: from a UUID directly, or from text,
 * where a value that is no uuid comes back as a failed result instead of an exception.
 */
package com.dravanix.user.domain.user.model;

import io.vavr.control.Either;

import java.util.Objects;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public final class SecutransferUserId {

    private final UUID id;

    private SecutransferUserId(UUID id) {
        this.id = id;
    }

    /**
     * @throws NullPointerException if the uuid is null
     */
    public static SecutransferUserId from(UUID id) {
        return new SecutransferUserId(Objects.requireNonNull(id, "user id"));
    }

    /**
     * Parses the text as UUID.fromString does. Null, blank or unparsable text gives a failed
     * result (left) with the reason; note that UUID.fromString also accepts non-canonical forms
     * such as "1-2-3-4-5", so callers that need the canonical form compare getId().toString().
     */
    public static Either<String, SecutransferUserId> from(String id) {
        if (id == null || id.isBlank()) {
            return Either.left("User id is empty");
        }
        try {
            return Either.right(new SecutransferUserId(UUID.fromString(id)));
        } catch (IllegalArgumentException e) {
            return Either.left("User id is not a uuid: " + id);
        }
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
