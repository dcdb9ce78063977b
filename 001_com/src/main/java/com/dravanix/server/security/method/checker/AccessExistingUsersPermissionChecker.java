/*
 * Grants read access to a whole collection of users in a single pass. Every element must be an
 * IUser with a UUID, and the caller must hold ROLE_USER_ADMIN. All UUIDs must exist, found in one
 * repository query. Every user found must be neither a system user nor system-managed and must be
 * within scope by AccessUserPermissionChecker.isWithinScope. checkPermission replaces the base
 * version, so a collection is never checked element by element.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Permission checker for users who may read users.
 * Provides a check for all the users passed as a single collection.
 * This checker gets all users for the involved uuids in a single query and checks them all-at-once.
 */
@Component("accessExistingUsersPermissionChecker")
@RequiredArgsConstructor
public class AccessExistingUsersPermissionChecker extends BasePermissionChecker {

    private final IUserRepository userRepository;
    private final FindGroupsForLoggedInUser findGroupsForLoggedInUser;

    @Override
    public boolean checkPermission(IUser loggedInUser, Object arg) {
        // A null user is denied here instead of making the base throw, and no denial is logged.
        if (loggedInUser == null) {
            return false;
        }
        // Any argument that is not a Collection is denied. check wraps a single argument into a
        // list before it arrives here.
        final var permissionGranted = arg instanceof Collection<?> argList && isGranted(loggedInUser, argList);
        // The hook is called without the base's try block, so an exception from it reaches the
        // caller.
        handlePermissionCheckFinished(loggedInUser, arg, !permissionGranted);
        return permissionGranted;
    }

    private boolean isGranted(IUser loggedInUser, Collection<?> argList) {
        final Set<String> userUuids = new HashSet<>();
        for (Object u : argList) {
            // One element that is not an IUser, or that has a null or empty UUID, fails the whole
            // collection. Duplicate UUIDs collapse into one set entry.
            if (u instanceof IUser iUser && !StringUtils.isEmpty(iUser.getUuid())) {
                userUuids.add(iUser.getUuid());
            } else {
                return false;
            }
        }
        if (!hasEffectiveAuthority(loggedInUser, "ROLE_USER_ADMIN")) {
            return false;
        }
        // An empty collection queries with an empty set and, with ROLE_USER_ADMIN, ends granted,
        // because allMatch over no users is true. If the repository returned two users with the
        // same UUID, toMap would throw IllegalStateException.
        final Map<String, IUser> users = userRepository.findAllByUuidIn(userUuids)
                .stream()
                .collect(Collectors.toMap(IUUIDAware::getUuid, Function.identity())
                );
        // A UUID with no stored user makes the map smaller: three requested and two found are
        // denied.
        if (users.size() != userUuids.size()) {
            return false;
        }
        final Set<IUserGroup> groupsLoggedInUserHasRestrictedAccessOn = findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        // Both restriction sets are computed once for all users.
        // calculateRolesLoggedInUserIsNotAllowedToAccess cannot throw here, since ROLE_USER_ADMIN
        // was confirmed above.
        final Set<String> rolesLoggedInUserIsNotAllowedToAccess = calculateRolesLoggedInUserIsNotAllowedToAccess(loggedInUser);
        return users.values()
                .stream()
                .allMatch(u -> !u.isSystemUser() &&
                        !u.isSystemManagedUser() &&
                        AccessUserPermissionChecker.isWithinScope(u, groupsLoggedInUserHasRestrictedAccessOn, rolesLoggedInUserIsNotAllowedToAccess)
                );
    }

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        // A single argument becomes a one-element list, so it passes the same rules and denial
        // logging as a collection.
        return checkPermission(loggedInUser, Collections.singletonList(argument));
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return IUser.class;
    }
}
