/*
 * Guards user operations with @PreAuthorize checks on the caller's authority, then hands them to
 * IUserManager. To add users to a group, it resolves the group and users by UUID through the
 * repositories, so the manager gets stored entities. Paging results and state checks are converted
 * between IUser, UserDTO and User through DTOAssembler. Activation and counting calls pass
 * straight through.
 */
package com.dravanix.server.service;

import com.dravanix.dto.UserDTO;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.service.user.IUserService;
import com.dravanix.util.StringUtil;

import java.util.List;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Component("userService")
@AllArgsConstructor
public class UserServiceImpl implements IUserService {

    private final IUserManager userManager;

    private final DTOAssembler assembler;

    private final IUserRepository userRepository;

    private final IUserGroupRepository userGroupRepository;

    /**
     * The group and every listed user must pass their named permission checkers before the body
     * runs. The group is then looked up again by UUID, so the manager works on the stored entity
     * rather than the caller's object.
     */
    @Override
    @PreAuthorize("@authz.checkParam(#userGroup, 'accessExistingUserGroupPermissionChecker') AND @authz.checkParam(#usersDTO, 'accessExistingUsersPermissionChecker')")
    public void addUsersToUserGroup(final IUserGroup userGroup,
            final List<IUser> usersDTO) {
        final var group = userGroupRepository.findByUuid(userGroup.getUuid());
        if (group == null) {
            throw new IllegalArgumentException("Could not resolve user group ["
                    + userGroup.getUuid() + "] to a stored group");
        }
        // Collecting into a set drops repeated UUIDs, so a user listed twice is looked up once.
        final var uuids = usersDTO.stream()
                .map(IUUIDAware::getUuid)
                .collect(Collectors.toSet());
        userManager.addUsersToUserGroup(group, userRepository.findAllByUuidIn(uuids));
    }

    /**
     * Only callers holding the ROLE_ANONYMOUS authority may activate, and the result is the
     * manager's verdict on the UUID and key pair.
     */
    @Override
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public boolean activateUser(final String userUuid, final String activationKey) {
        return userManager.activateUser(userUuid, activationKey);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public List<IUser> findPageOfUsers(final Integer page, final Integer limit,
            final String orderBy, final String orderType) {
        // The raw List cast returns the mapped UserDTO collection as List<IUser>. It relies on
        // mapCollection producing a List, and the element type goes unchecked.
        return (List) assembler.mapCollection(userManager.findPageOfUsers(page, limit, orderBy, orderType), UserDTO.class);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public List<IUser> findPageOfUsersBySearchPattern(final Integer page, final Integer limit,
            final String orderBy, final String orderType, final String searchPattern) {
        return (List) assembler.mapCollection(
                userManager.findPageOfUsersBySearchPattern(page, limit, orderBy, orderType, searchPattern),
                UserDTO.class);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int checkUserState(final IUser user) {
        // The incoming user is mapped to the User entity type. A null result stops here with an
        // IllegalArgumentException instead of reaching the manager.
        final var userEntity = assembler.map(user, User.class);
        if (userEntity == null) {
            throw new IllegalArgumentException("Could not resolve " + StringUtil.createUserLogIdentifier(user)
                    + " to a stored user; the preceding mapping error names the cause");
        }
        return userManager.checkUserState(userEntity);
    }

    /**
     * The counts below need ROLE_USER_ADMIN and pass straight through to the manager without
     * conversion.
     */
    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int countUsersByLicenseType(final int licenseType) {
        return userManager.countUsersByLicenseType(licenseType);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int countSecuRoomsLicensedUsers() {
        return userManager.countSecuRoomsLicensedUsers();
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int countUsersBySearchPattern(final String searchPattern) {
        return userManager.countUsersBySearchPattern(searchPattern);
    }

}
