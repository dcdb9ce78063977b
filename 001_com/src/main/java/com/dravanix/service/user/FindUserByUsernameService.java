/*
 * Exposes user lookup by username to anonymous callers. It delegates to the FindUserByUsername
 * manager and, for the full lookup, maps the entity to a UserInfoDTO.
 */
package com.dravanix.service.user;

import com.dravanix.dto.UserInfoDTO;
import com.dravanix.model.IUser;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.user.FindUserByUsername;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class FindUserByUsernameService {

    private final FindUserByUsername findUserByUsername;
    private final DTOAssembler assembler;

    /**
     * The check passes only for callers holding the ROLE_ANONYMOUS authority.
     */
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public IUser findUserByUsername(final String username) {

        final var user = findUserByUsername.findUserByUsername(username);
        // The persistent user is mapped to a UserInfoDTO, so callers receive a DTO through the
        // IUser type, not the entity.
        return assembler.map(user, UserInfoDTO.class);
    }


    /**
     * Returns just the uuid, so no user mapping is needed here.
     */
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public Optional<String> findUuidByUsername(final String username) {

        return findUserByUsername.findUuidByUsername(username);
    }
}
