/*
 * Starts the object of a new, not yet stored account for the web forms (the user administration
 * and the sign-up page): InitializeUserObject builds it with the defaults of a new account, and it
 * comes back as a UserDTO for the form to bind to.
 */
package com.dravanix.server.service;

import com.dravanix.dto.UserDTO;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.user.InitializeUserObject;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class InitializeUserObjectService {

    private final InitializeUserObject initializeUserObject;
    private final DTOAssembler assembler;

    /**
     * A new account with the given username and e-mail address, either of which may be null. The
     * uuid the entity draws when it is made is dropped: the forms take a uuid for a stored account
     * (and the sign-up refuses one), and the account gets its own when it is saved.
     */
    public UserDTO initializeUserObject(final String username, final String email) {
        final UserDTO user = assembler.map(initializeUserObject.initializeUserObject(username, email), UserDTO.class);
        user.setUuid(null);
        return user;
    }
}
