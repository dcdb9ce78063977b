/*
 * Turns an LDAP login context into a saved user account. It checks the context's mandatory
 * attributes, then looks the user up by email or username. If no user is found, it creates a new
 * one flagged as LDAP-managed; if one is found, it refuses local database accounts matched by
 * email and system users. It then maps attributes and groups, rejects a user left with no groups
 * or disabled, and saves. Group membership events are published only after the save, as the
 * difference between group snapshots taken before and after mapping.
 */
package com.dravanix.server.manager.ldap;

import com.dravanix.model.IUserGroup;
import com.dravanix.server.authentication.mapping.GroupMapping;
import com.dravanix.server.authentication.mapping.LdapAttributeMapping;
import com.dravanix.server.manager.user.FindDravanixUserInDatabaseByEmailOrUsername;
import com.dravanix.server.manager.user.InitializeUserObject;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;
import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;
import com.dravanix.user.domain.user.model.AccountCreationSource;

import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.StopWatch;
import org.jspecify.annotations.NonNull;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.stereotype.Component;

import static com.dravanix.util.LogMaskingUtil.anonymizeEmail;

@Log4j2
@Component
@RequiredArgsConstructor
public class MapLdapContextToUser {
    /**
     * Collaborators are injected through the Lombok-generated constructor for the final fields and
     * are shared by every call, so the component keeps no per-login state of its own.
     */
    private final SaveUser saveUser;
    private final InitializeUserObject initializeUserObject;
    private final FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername;

    /**
     * Maps the given LDAP authentication context to a {@link User} object.
     * <ul>
     *     <li>{@link User} object is initialized with the given username if it does not already exist</li>
     *     <li>If a {@link User} with the given username already exists, it is validated that the user is eligible for an LDAP login</li>
     *     <li>{@link User} attributes are mapped from the LDAP authentication context</li>
     *     <li>{@link User} is added to groups based on the LDAP authentication context</li>
     *     <li>{@link User} is persisted in the database</li>
     * </ul>
     *
     * @param context        the LDAP authentication context containing user attributes and groups
     * @param username       the username to use if the user is being initialized
     * @param ldapAttributeMapping contains mapping of LDAP attributes to DRAVANIX user attributes
     * @param groupMapping   contains mapping of DRAVANIX groups to attributes in the LDAP context
     * @see SaveUser#publishGroupMembershipEvents(User, List, List)
     */
    public @NonNull User mapLdapContextToUser(IProviderContext context, String username, LdapAttributeMapping ldapAttributeMapping, GroupMapping groupMapping) {
        StopWatch stopWatch = new StopWatch();
        stopWatch.start();

        // Runs before any lookup or object creation, so a context missing required attributes
        // never reaches the database.
        ldapAttributeMapping.checkMandatoryAttributes(context);

        log.info("Check whether user with identifier '{}' already exists as DRAVANIX user.", anonymizeEmail(username));
        String email = ldapAttributeMapping.getEmail(context);
        // The LDAP email and the login username are both passed, so an existing account can be
        // matched by either one.
        User dravanixUser = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(email, username);
        boolean isUserInactive = false;
        if (dravanixUser == null) {
            dravanixUser = initializeDravanixLdapUserObject(username);
            // True only for a user created in this call; the flag is handed to group mapping so it
            // can treat a first login differently from a returning user.
            isUserInactive = true;
        } else {
            if (!isUserAllowedToLoginViaLdap(dravanixUser, email) ) {
                throw new AuthenticationServiceException("The user with identifier '" + username + "' is not allowed to login to DRAVANIX due to security reasons. For details, please see the server log.");
            }
        }

        log.debug("Mapping LDAP context to user [{}].", dravanixUser.getUuid());
        ldapAttributeMapping.map(context, dravanixUser);

        log.debug("Start mapping of groups.");
        // Copied into a new set so the snapshot is not affected if group mapping changes the
        // user's group collection in place.
        Set<IUserGroup> groupsBeforeMapping = new HashSet<>(dravanixUser.getGroups());
        groupMapping.map(context, dravanixUser, isUserInactive);
        // Together with the earlier snapshot this gives removed groups (before minus after) and
        // added groups (after minus before). For example, before {A, B} and after {B, C} gives
        // removed [A] and added [C].
        Set<IUserGroup> groupsAfterMapping = new HashSet<>(dravanixUser.getGroups());
        // Checked before saving, so a new LDAP user whose context maps to no groups is never saved
        // here.
        if (groupsAfterMapping.isEmpty()) {
            throw new AuthenticationServiceException(
                    "The user with identifier '" + username + "' has no groups, so the authentication was unsuccessful"
            );
        }
        // Runs after mapping and before the save, so a disabled account fails authentication
        // without being saved here.
        checkUserIsEnabled(dravanixUser);

        saveUser.saveUser(dravanixUser, false, AccountCreationSource.LDAP);

        // Publish group membership events after all attributes and mappings have been persisted successfully.
        saveUser.publishGroupMembershipEvents(
                dravanixUser,
                groupsBeforeMapping.stream().filter(group -> !groupsAfterMapping.contains(group)).toList(),
                groupsAfterMapping.stream().filter(group -> !groupsBeforeMapping.contains(group)).toList()
        );

        // The stopwatch started at the top of the method, so the logged time includes the lookup,
        // both mappings and the save.
        log.info("Mapping LDAP user [{}] to DRAVANIX user [{}] took {} ms.", anonymizeEmail(email), dravanixUser.getUuid(), stopWatch.getTime());
        return dravanixUser;
    }

    /**
     * Validates that the given user is eligible for an LDAP login.
     * @param dravanixUser The user that is being checked.
     * @param mail The email address from the LDAP mapping.
     * @return {@code true} when user can log in using LDAP
     */
    private boolean isUserAllowedToLoginViaLdap(User dravanixUser, String mail) {
        boolean isLdapLoadUserProcessResponsible = StringUtils.equalsIgnoreCase(mail, dravanixUser.getEmail());
        
        if (isLdapLoadUserProcessResponsible && !dravanixUser.isLdapUser()) {
            log.error("LDAP user [{}] was not allowed to login because an account [{}] is already present in DRAVANIX system as DB User. " +
                    "Please resolve conflict by setting the 'Managed via LDAP' attribute of the account to 'true' in the DRAVANIX account settings.",
                    anonymizeEmail(mail), dravanixUser.getUuid());
            return false;
        } else if (dravanixUser.isSystemUser()) {
            log.error("User [{}] with LDAP mail [{}] is not allowed to login with LDAP as system users can't login via LDAP.",
                    dravanixUser.getUuid(), anonymizeEmail(mail));
            return false;
        }
        return true;
    }

    /**
     * Initializes the DRAVANIX user object for an LDAP user.
     * @param username The identifier of the LDAP user.
     * @return The initialized user object.
     */
    private User initializeDravanixLdapUserObject(String username) {
        log.info("User '{}' not found in DRAVANIX and is now created from LDAP.", anonymizeEmail(username));
        // The result is cast to User, so the initializer must return that concrete type here.
        User dravanixUser = (User) this.initializeUserObject.initializeUserObject(username, null);
        // Setting the LDAP flag means the next login of this account passes the database-user
        // check in isUserAllowedToLoginViaLdap.
        dravanixUser.setLdapUser(true);
        return dravanixUser;
    }

    private void checkUserIsEnabled(User dravanixUser) {
        if (!dravanixUser.isEnabled()) {
            // The email is anonymized in the message text as well as in the logs.
            throw new AuthenticationServiceException("The user '" + anonymizeEmail(dravanixUser.getEmail()) + "' is disabled.");
        }
    }

}
