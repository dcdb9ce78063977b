/*
 * Looks up users by UUID through FindUserByUuid and maps the entities to UserDTO with
 * DTOAssembler; the methods differ mainly in the Spring Security rule checked before the call. The
 * ROLE_ANONYMOUS lookups return one user or a list, and the administration lookup adds a per-user
 * permission check on the requested uuid. The notification view is returned as the repository
 * projection, without going through the assembler.
 */
package com.dravanix.server.service;

import com.dravanix.dto.UserDTO;
import com.dravanix.model.IUser;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;

/**
 * User lookups by UUID.
 */
@Service
@RequiredArgsConstructor
public class FindUserByUuidService {

    private final FindUserByUuid findUserByUuid;
    private final DTOAssembler assembler;

    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public UserDTO findUserByUuid(String userUuid) {
        IUser entity = findUserByUuid.findUserByUuid(userUuid);
        return assembler.map(entity, UserDTO.class);
    }

    /**
     * Administration-only lookup: callers with {@code USER_ADMIN} must also pass the
     * {@code accessUserPermissionChecker} check for the requested user.
     */
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN') AND "
            + "@authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
    public UserDTO findUserByUuidForAdministration(String userUuid) {
        // Same lookup and mapping as findUserByUuid; only the authorization rule differs, and the
        // authz bean's check receives the requested uuid.
        IUser entity = findUserByUuid.findUserByUuid(userUuid);
        return assembler.map(entity, UserDTO.class);
    }

    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public List<UserDTO> findUsersByUuids(Collection<String> userUuids) {
        Collection<? extends IUser> entities = findUserByUuid.findUsersByUuids(userUuids);
        // The assembler's mapCollection result is cast to List<UserDTO> before it is returned.
        return (List<UserDTO>) assembler.mapCollection(entities, UserDTO.class);
    }

    /**
     * Returns the notification projection of the user with {@code userUuid}.
     *
     * @param userUuid user uuid
     * @return the notification projection, empty when no such user exists
     */
    @PreAuthorize("hasAnyAuthority('ROLE_ROOT','ROLE_ADMIN','ROLE_USER_ADMIN')")
    public Optional<IUserRepository.UserNotificationView> findNotificationViewByUuid(String userUuid) {
        // Passes the manager's Optional straight through, so no DTO mapping happens for this
        // projection.
        return findUserByUuid.findNotificationViewByUuid(userUuid);
    }
}
