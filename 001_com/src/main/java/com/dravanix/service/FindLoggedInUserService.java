/*
 * The name the web and REST services use to get the user of the current security context. It
 * hands the lookup to FindLoggedInUser, which already does it, and, as the services do, gives the
 * user out as its transfer object (a UserDTO), so a page can bind its form to it.
 */
package com.dravanix.service;

import com.dravanix.dto.UserDTO;
import com.dravanix.model.IUser;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.security.FindLoggedInUser;

import lombok.RequiredArgsConstructor;

import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FindLoggedInUserService {

    private final FindLoggedInUser findLoggedInUser;
    private final DTOAssembler assembler;

    /**
     * The user of the current security context, or null when there is none.
     */
    public @Nullable IUser findLoggedInUser() {
        return assembler.map(findLoggedInUser.findLoggedInUser(), UserDTO.class);
    }
}
