/*
 * The user of the current request, as the user domain sees it.
 */
package com.dravanix.user.domain.user.application;

import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;

import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.security.authentication.AuthenticationCredentialsNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Maps the uuid of the logged-in user to the user domain's SecutransferUser.
 */
@Service
@RequiredArgsConstructor
public class FindCurrentlyAuthenticatedService {

    /**
     * Gives the current request user's uuid as text, or empty when nobody is logged in.
     */
    private final FindLoggedInUser findLoggedInUser;
    private final SecutransferUsers secutransferUsers;

    /**
     * Empty also when a logged-in uuid has no user in the domain repository; UUID.fromString
     * throws IllegalArgumentException if the text is not in uuid form.
     */
    public Optional<SecutransferUser> findCurrentlyAuthenticated() {
        return findLoggedInUser.findLoggedInUserUuid()
            .flatMap(uuid -> secutransferUsers.findBy(SecutransferUserId.from(UUID.fromString(uuid))));
    }

    /**
     * @throws AuthenticationCredentialsNotFoundException when no user is logged in
     */
    public SecutransferUser findCurrentlyAuthenticatedOrThrowException() {
        // Empty covers both cases above, so a logged-in uuid that names no domain user also ends
        // in this exception.
        return findCurrentlyAuthenticated()
            .orElseThrow(() -> new AuthenticationCredentialsNotFoundException("No authenticated user found"));
    }
}
