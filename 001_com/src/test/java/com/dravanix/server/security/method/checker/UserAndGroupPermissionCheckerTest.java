/*
 * Integration tests that ask the user and group checkers by name through
 * CustomAuthorizer.checkParam, passing each the kind of argument it takes: email, username, uuid,
 * group name, group entity, user list, role set or password-change wrapper. A user admin is placed
 * in a fresh group that holds the USER_ADMIN roles, optionally with restriction properties.
 * LoggedIn.as switches the login within a test, and logOut clears it afterwards.
 */
package com.dravanix.server.security.method.checker;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.LoggedIn;
import com.dravanix.dto.rest.ChangePasswordREST;
import com.dravanix.dto.rest.wrapper.ChangePasswordRESTWrapper;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.method.CustomAuthorizer;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The user and group checkers of the user administration through the "authz" bean: a user
 * administrator looks up, edits and regroups the users and groups below its own roles, and a
 * group-restricted one only its groups.
 */
class UserAndGroupPermissionCheckerTest extends IntegrationTest {

    /**
     * The authorities used both for the login and for the roles of the group built by
     * userAdminGroup, so the saved group and the session grant the same roles.
     */
    private static final List<String> USER_ADMIN = List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_USER_ADMIN");

    @Autowired
    private CustomAuthorizer authz;
    @Autowired
    private IUserRepository userRepository;
    @Autowired
    private IUserGroupRepository userGroupRepository;
    @Autowired
    private IRoleRepository roleRepository;
    @Autowired
    private TransactionTemplate transactionTemplate;

    /**
     * A short random suffix that keeps user and group names unique across runs.
     */
    private final String run = UUID.randomUUID().toString().substring(0, 8);

    @AfterEach
    void logOut() {
        SecurityContextHolder.clearContext();
    }

    @Test
    void aUserAdminManagesTheUsersAndGroupsBelowItsOwnRoles() {
        User employee = user("employee", "GROUP_EMPLOYEE");
        User administrator = user("admin", "GROUP_ADMIN");
        // userAdminGroup returns the new group's name, which user() then resolves by name.
        User userAdmin = user("user-admin", userAdminGroup("user-admins", false));
        LoggedIn.as(userAdmin, USER_ADMIN);

        // a lookup of nobody is let through (to be answered "not found"); an administrator is above a user admin
        assertThat(authz.checkParam(employee.getEmail(), "accessUserLookupPermissionChecker")).isTrue();
        // An unknown name passes the lookup checker but fails the plain access checker on the next
        // line.
        assertThat(authz.checkParam("nobody-" + run, "accessUserLookupPermissionChecker")).isTrue();
        assertThat(authz.checkParam("nobody-" + run, "accessUserPermissionChecker")).isFalse();
        // The administrator is looked up by username rather than email and is refused, because its
        // group grants ROLE_ADMIN.
        assertThat(authz.checkParam(administrator.getUsername(), "accessUserLookupPermissionChecker")).isFalse();
        assertThat(authz.checkParam(passwordChange(employee), "accessUserForPasswordChangePermissionChecker")).isTrue();
        assertThat(authz.checkParam(passwordChange(administrator), "accessUserForPasswordChangePermissionChecker")).isFalse();
        // A wrapper with no command, and so no user uuid, is refused.
        assertThat(authz.checkParam(new ChangePasswordRESTWrapper(), "accessUserForPasswordChangePermissionChecker")).isFalse();
        // nobody takes themselves out of a group
        assertThat(authz.checkParam(List.of(employee), "canRemoveUserFromUserGroupPermissionChecker")).isTrue();
        // The admin's own uuid is refused, while a list holding another user passes.
        assertThat(authz.checkParam(userAdmin.getUuid(), "canRemoveUserByUuidFromUserGroupPermissionChecker")).isFalse();

        // a new group may be made, an existing one must be found; groups granting ROLE_ADMIN are out of reach
        assertThat(authz.checkParam("new", "accessUserGroupPermissionChecker")).isTrue();
        // "new" passes the general group checker but not the one that requires an existing group.
        assertThat(authz.checkParam("new", "accessExistingUserGroupPermissionChecker")).isFalse();
        assertThat(authz.checkParam("GROUP_EMPLOYEE", "accessExistingUserGroupPermissionChecker")).isTrue();
        // The existing group checker is asked here by uuid, while the line above asks by name.
        assertThat(authz.checkParam(userGroupRepository.findByName("GROUP_ADMIN").getUuid(), "accessExistingUserGroupPermissionChecker")).isFalse();
        assertThat(authz.checkParam(Set.of(role("ROLE_SENDER")), "allowedToAcessRolesPermissionChecker")).isTrue();
        // One ROLE_ADMIN in the set is enough to refuse the whole set.
        assertThat(authz.checkParam(Set.of(role("ROLE_SENDER"), role("ROLE_ADMIN")), "allowedToAcessRolesPermissionChecker")).isFalse();

        // without a user administration role, no group is accessible
        LoggedIn.as(employee, List.of("ROLE_ANONYMOUS", "ROLE_UI_USER", "ROLE_SENDER"));
        // Logged in as an employee, even a new group and a harmless role set are refused.
        assertThat(authz.checkParam("new", "accessUserGroupPermissionChecker")).isFalse();
        assertThat(authz.checkParam(Set.of(role("ROLE_SENDER")), "allowedToAcessRolesPermissionChecker")).isFalse();
    }

    @Test
    void aGroupRestrictedUserAdminReachesOnlyItsGroups() {
        User restrictedAdmin = user("restricted-admin", userAdminGroup("restricted-admins", true));
        LoggedIn.as(restrictedAdmin, USER_ADMIN);

        assertThat(authz.checkParam("GROUP_EMPLOYEE", "accessExistingUserGroupPermissionChecker")).isTrue();
        // Here the group checker is given the group entity itself. GROUP_GUEST lies outside the
        // restricted admin's list, which holds only GROUP_EMPLOYEE.
        assertThat(authz.checkParam(userGroupRepository.findByName("GROUP_GUEST"), "accessExistingUserGroupPermissionChecker")).isFalse();
    }

    /**
     * Only the target user's uuid differs between calls; the password is fixed.
     */
    private ChangePasswordRESTWrapper passwordChange(User user) {
        ChangePasswordREST command = new ChangePasswordREST();
        command.setUserUuid(user.getUuid());
        command.setPassword("A new password 1!");
        return new ChangePasswordRESTWrapper(command);
    }

    /**
     * The repository result is cast to Role so it can be added to a group or put in a role set.
     */
    private Role role(String authority) {
        return (Role) roleRepository.findByAuthority(authority);
    }

    /**
     * A group of user administrators, restricted (when asked) to the members of GROUP_EMPLOYEE.
     */
    private String userAdminGroup(String name, boolean restricted) {
        return transactionTemplate.execute(_ -> {
            UserGroup group = new UserGroup(name + "-" + run);
            // Gives the group each of the three USER_ADMIN roles.
            USER_ADMIN.forEach(role -> group.addRole(role(role)));
            if (restricted) {
                // The restriction is a switch plus an array of group uuids, here just
                // GROUP_EMPLOYEE's.
                group.addProperty("dravanix.userAdmin.restrict.enabled", true);
                group.addProperty("dravanix.userAdmin.restrict.groups", new String[] {userGroupRepository.findByName("GROUP_EMPLOYEE").getUuid()});
            }
            return userGroupRepository.save(group).getName();
        });
    }

    /**
     * Saves a user in its own transaction as a member of the named group.
     */
    private User user(String name, String groupName) {
        return transactionTemplate.execute(_ -> {
            User user = new User("authz-" + name + "-" + run, "authz-" + name + "-" + run + "@example.org");
            user.setPasswordHash("hash of " + name);
            user.addGroup(userGroupRepository.findByName(groupName));
            return userRepository.save(user);
        });
    }
}
