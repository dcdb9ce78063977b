/*
 * Deletes a user account of the user domain. Answers the user as it was, rebuilt from the
 * SecutransferUserDeleted event, since the stored record is gone afterwards.
 */
package com.dravanix.user.domain.user.model;

public interface IDeleteUser {

    /**
     * @throws IllegalArgumentException when no user has the id, or the logged-in user may not delete it
     */
    SecutransferUser delete(SecutransferUserId secutransferUserId);
}
