/*
 * The SecuPasses of the users: which user has set one up, so that end-to-end encrypted content
 * can be shared with them.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;

public interface SecuPasses {

    /**
     * The user's SecuPass; empty for a user without one, or an unknown user.
     */
    Optional<SecuPass> findBy(SecutransferUserId secutransferUserId);
}
