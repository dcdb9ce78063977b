/*
 * The user accounts of the user domain. It looks users up by id or address, answers the
 * anonymous system user, and takes the events that change an account: trigger acts on the event,
 * publishes it and answers the user as it is afterwards.
 */
package com.dravanix.user.domain.user.model;

import java.util.Optional;

public interface SecutransferUsers {

    /**
     * Empty when no user has the id.
     */
    Optional<SecutransferUser> findBy(SecutransferUserId secutransferUserId);

    boolean existsBy(SecutransferUserEmail secutransferUserEmail);

    /**
     * The anonymous system user that every installation has.
     *
     * @throws IllegalStateException when it is missing
     */
    SecutransferUser findAnonymous();

    SecutransferUser trigger(SecutransferUserEvent secutransferUserEvent);
}
