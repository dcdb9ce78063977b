/*
 * Raised when a user has joined a user group: which user, which group and when.
 */
package com.dravanix.user.domain.user.model;

import com.dravanix.user.domain.group.model.SecutransferUserGroupId;

import java.time.Instant;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecutransferUserAddedToUserGroup implements SecutransferUserEvent {

    /**
     * Both ids are held as raw UUIDs taken with getId from the domain id objects in now(), so a
     * null id object fails there with a NullPointerException.
     */
    @NonNull UUID secutransferUserId;
    @NonNull UUID secutransferUserGroupId;
    @NonNull Instant when;

    /**
     * The time is taken with Instant.now() when the event is built, so build it once the user has
     * actually joined the group.
     */
    public static SecutransferUserAddedToUserGroup now(SecutransferUserId secutransferUserId, SecutransferUserGroupId secutransferUserGroupId) {
        return new SecutransferUserAddedToUserGroup(secutransferUserId.getId(), secutransferUserGroupId.getId(), Instant.now());
    }
}
