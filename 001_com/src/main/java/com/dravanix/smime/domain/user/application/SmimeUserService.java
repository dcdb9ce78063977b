/*
 * Manages the single SMIME system user, whose name always comes from SmimeUsername.create().
 * Create and reset both generate a fresh password, revoke existing authentication tickets of an
 * existing user, and reapply the desired flags, password and group. Both then save the user and
 * return the plain credentials. Delete removes the user if present and then the default SMIME
 * group. Each public mutation runs in one transaction, so a failure in a later step also rolls
 * back the earlier ones.
 */
package com.dravanix.smime.domain.user.application;

import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.GeneratePassword;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.DeleteUser;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.InitializeUserObject;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.smime.domain.user.model.SmimeGroup;
import com.dravanix.smime.domain.user.model.SmimePassword;
import com.dravanix.smime.domain.user.model.SmimeUser;
import com.dravanix.smime.domain.user.model.SmimeUsername;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Optional;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Application service that keeps the SMIME system user in its desired state.
 */
@Service
@RequiredArgsConstructor
public class SmimeUserService {

    private final SaveUser saveUser;
    private final DeleteUser deleteUser;
    private final InitializeUserObject initializeUserObject;
    private final FindUserByUsername findUserByUsername;
    private final IUserGroupManager userGroupManager;
    private final ISecurityManager securityManager;
    private final GeneratePassword generatePassword;
    private final IProcessManager processManager;

    public SmimeUserStatus get() {
        // Reports existence and the fixed username only; no password is returned here.
        final var username = SmimeUsername.create().getName();
        return new SmimeUserStatus(findUserByUsername.existsByUsername(username), username);
    }

    /**
     * Idempotently converges the SMIME system user to the desired state. Creates it, or resets the password of an existing SMIME user.
     */
    @Transactional
    public SmimeCredentials createOrOverwrite() {
        // A new password is generated on every call, even when the user already exists, so
        // repeated calls keep rotating it.
        final var smimeUser = SmimeUser.from(SmimePassword.from(generatePassword));
        final var existingUser = findUser(smimeUser.getUsername());
        // An existing user is updated in place rather than deleted and recreated.
        return existingUser != null ? reconcileAndRotate(existingUser, smimeUser) : createUser(smimeUser);
    }

    /**
     * Generates a new random password for an existing SMIME system user. Does nothing, if the SMIME system user does not exist.
     */
    @Transactional
    public Optional<SmimeCredentials> resetPassword() {
        final var existingUser = findUser(SmimeUsername.create());
        if (existingUser == null) {
            return Optional.empty();
        }
        // The returned password is the only copy in plain form, because only the hashed value is
        // set on the user object.
        return Optional.of(reconcileAndRotate(existingUser, SmimeUser.from(SmimePassword.from(generatePassword))));
    }

    /**
     * Idempotently removes the SMIME system user and its default group, if present.
     */
    @Transactional
    public void delete() {
        final var existingUser = findUser(SmimeUsername.create());
        if (existingUser != null) {
            // The group is deleted in the next step whether or not the user existed, so a leftover
            // group from a partial setup is also cleaned up.
            deleteUser.deleteSystemManagedUser(existingUser);
        }
        deleteGroup(SmimeGroup.defaultGroup());
    }

    private void deleteGroup(final SmimeGroup smimeGroup) {
        final var existingGroup = userGroupManager.findUserGroupByName(smimeGroup.getName());
        if (existingGroup != null) {
            securityManager.deleteSystemManagedUserGroup(existingGroup.getUuid());
        }
    }

    private User findUser(final SmimeUsername smimeUsername) {
        return findUserByUsername.findUserByUsername(smimeUsername.getName());
    }

    private SmimeCredentials reconcileAndRotate(final User existingUser, final SmimeUser smimeUser) {
        // revoke all existing authentication tickets of the user before rotating its password
        processManager.deleteAllAuthenticationTicketsByUser(existingUser);
        applyDesiredState(existingUser, smimeUser);
        saveUser.saveUser(existingUser, false);
        return new SmimeCredentials(smimeUser.getUsername().getName(), smimeUser.getPassword().getValue());
    }

    private SmimeCredentials createUser(final SmimeUser smimeUser) {
        // The cast assumes initializeUserObject returns the server User model, which
        // applyDesiredState and saveUser need.
        final var newUser = (User) initializeUserObject.initializeUserObject(smimeUser.getUsername().getName(), smimeUser.getEmail().getAddress());
        applyDesiredState(newUser, smimeUser);
        saveUser.saveUser(newUser, false);
        return new SmimeCredentials(smimeUser.getUsername().getName(), smimeUser.getPassword().getValue());
    }

    // replaces all groups of the user with the SMIME group
    private void applyDesiredState(final User target, final SmimeUser smimeUser) {
        // The group is created or fetched before any field on the user changes, so the user is
        // never left pointing at a group that does not exist.
        final var group = ensureGroup(smimeUser.getGroup());
        target.setSystemManagedUser(smimeUser.isSystemManaged());
        target.setEnabled(smimeUser.isEnabled());
        securityManager.setPasswordOnUserObject(target, smimeUser.getPassword().getValue());
        // Clearing first guarantees the SMIME group ends up as the user's only group, dropping any
        // groups added by others.
        target.removeAllGroups();
        target.addGroup(group);
    }

    private UserGroup ensureGroup(final SmimeGroup smimeGroup) {
        return userGroupManager.getOrCreateGroupAndAssignRoles(smimeGroup.getName(), smimeGroup.getRoleAuthorities(), smimeGroup.isFixed(), smimeGroup.isSystemGroup(), smimeGroup.isSystemManagedGroup());
    }

    /**
     * Plain username and password handed back to the caller once after creation or rotation.
     */
    public record SmimeCredentials(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String username,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String password) {
    }

    public record SmimeUserStatus(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        boolean exists,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String username) {
    }
}
