/*
 * Finds or creates the local User behind a SAML login, based on the e-mail and username that the
 * attribute mapping reads from the provider context. When no user matches, resolve initializes a
 * new account and then publishes a creation event. An existing account that is not yet a SAML user
 * must own the asserted e-mail; it then gets a sign-up event before being updated. Both paths end
 * in setUserAttributes, which applies the attribute and group mappings, flags the user as SAML and
 * not LDAP, saves it, and publishes group membership changes computed from snapshots taken before
 * and after the group mapping.
 */
package com.dravanix.server.authentication.saml;

import static java.util.function.Predicate.not;

import com.dravanix.server.authentication.mapping.AttributeMapping;
import com.dravanix.server.authentication.mapping.GroupMapping;
import com.dravanix.server.event.NewUserAccountCreatedFromSamlEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.user.FindDravanixUserInDatabaseByEmailOrUsername;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;
import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;
import com.dravanix.server.security.domain.saml.infrastructure.IUserContextResolver;
import com.dravanix.server.security.domain.saml.infrastructure.SAMLMappingException;
import com.dravanix.user.domain.user.model.AccountCreationSource;
import com.dravanix.user.domain.user.model.SecuTransferUserSignedUp;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;
import com.dravanix.user.domain.user.model.SignUpSource;
import com.dravanix.util.LogMaskingUtil;

import java.util.HashSet;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Log4j2
public class UserContextResolver implements IUserContextResolver {

    private final IUserManager userManager;
    private final FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername;
    private final SaveUser saveUser;
    private final IServerEventPublisher serverEventPublisher;
    private final AttributeMapping attributeMapping;
    private final GroupMapping groupMapping;
    private final SecutransferUsers secutransferUsers;

    public UserContextResolver(IUserManager userManager, FindDravanixUserInDatabaseByEmailOrUsername findDravanixUserInDatabaseByEmailOrUsername, SaveUser saveUser,
                               IServerEventPublisher serverEventPublisher,
                               @Qualifier("samlAttributeMapping") AttributeMapping attributeMapping, @Qualifier("samlGroupMapping") GroupMapping groupMapping,
                               SecutransferUsers secutransferUsers) {
        this.userManager = userManager;
        this.findDravanixUserInDatabaseByEmailOrUsername = findDravanixUserInDatabaseByEmailOrUsername;
        this.saveUser = saveUser;
        this.serverEventPublisher = serverEventPublisher;
        this.attributeMapping = attributeMapping;
        this.groupMapping = groupMapping;
        this.secutransferUsers = secutransferUsers;
    }

    @Override
    public User resolve(IProviderContext providerContext) {
        User user;

        String email = attributeMapping.getEmail(providerContext);
        String username = attributeMapping.getUsername(providerContext);
        log.debug("Trying to find user with mail '{}' in DRAVANIX database.", LogMaskingUtil.anonymizeEmail(email));
        // The lookup gets both the e-mail and the username, and a null result is the only case
        // that leads to account creation.
        user = findDravanixUserInDatabaseByEmailOrUsername.findDravanixUserInDatabaseByEmailOrUsername(email, username);
        if (user == null) {
            log.info("User with mail '{}' authenticated via SAML, but does not exist in the DRAVANIX user database yet. Trying to create the user.",
                    LogMaskingUtil.anonymizeEmail(email));
            // The creation event is published only after createNewUser returns, and by then
            // setUserAttributes has already saved the new user.
            var createdUser = createNewUser(providerContext, email, username);
            fireNewSamlUserCreated(createdUser);
            return createdUser;
        } else {
            log.debug("Found user [{}], updating it.", user.getUuid());
            // Accounts already flagged as SAML skip the ownership check and the sign-up event. For
            // local accounts the check comes first, so a rejected takeover throws out of resolve
            // before any event is triggered or anything is saved.
            if (!user.isSamlUser()) {
                rejectLocalAccountNotOwningEmail(user, email);
                fireUserSignedUp(user);
            }
            return updateUser(user, providerContext);
        }
    }

    // A SAML login is only allowed to take over a pre-existing locally registered account if the IdP asserts the
    // very e-mail the local account owns.
    private static void rejectLocalAccountNotOwningEmail(User user, String assertedEmail) {
        // A blank asserted e-mail is always rejected. Otherwise the asserted value is trimmed and
        // compared case-insensitively, so surrounding spaces or different letter case still match
        // the stored e-mail.
        if (StringUtils.isBlank(assertedEmail) || !StringUtils.equalsIgnoreCase(user.getEmail(), StringUtils.trim(assertedEmail))) {
            log.warn("SAML login matched local user [{}] whose e-mail differs from the asserted one. Refusing to convert it into a SAML user.", user.getUuid());
            throw new SAMLMappingException("Local user [" + user.getUuid() + "] does not own the e-mail asserted by the IdP.");
        }
    }

    private User updateUser(User user, IProviderContext providerContext) {
        // The object returned by the manager is carried forward, not the argument.
        user = userManager.patchUsersRegisteredThroughSamlLogin(user);
        // Every SAML login to an existing account sets it enabled before the save in
        // setUserAttributes.
        user.setEnabled(true);
        user = setUserAttributes(user, providerContext, false);
        return user;
    }

    private User createNewUser(IProviderContext providerContext, String email, String username) {
        // The username is passed first and the e-mail second. The new user is only saved later, in
        // setUserAttributes.
        var user = userManager.initializeUserRegisteringThroughSamlLogin(username, email);

        log.info("Initializing user through initial SAML login [{}]", user.getUuid());

        return setUserAttributes(user, providerContext, true);
    }

    private User setUserAttributes(User user, IProviderContext providerContext, boolean newUser) {
        // The attribute mapping runs before the group snapshot, so only changes made by the group
        // mapping show up in the membership events.
        attributeMapping.map(providerContext, user);

        // The groups are copied into a new set so the snapshot does not follow later changes to
        // the user's group collection.
        var groupsBefore = new HashSet<>(user.getGroups());
        groupMapping.map(providerContext, user, newUser);
        // These flags are set on every resolve, so a user previously flagged as LDAP ends up as a
        // SAML user only.
        user.setLdapUser(false);
        user.setSamlUser(true);
        saveUser.saveUser(user, true, AccountCreationSource.SAML);
        var groupsAfter = new HashSet<>(user.getGroups());
        // Removed groups are before minus after, and added groups are after minus before. For
        // example, before {A, B} and after {B, C} give removed [A] and added [C]; unchanged groups
        // give two empty lists.
        saveUser.publishGroupMembershipEvents(user, groupsBefore.stream().filter(not(groupsAfter::contains)).toList(),
                groupsAfter.stream().filter(not(groupsBefore::contains)).toList());

        log.debug("Saved updated user [{}] using new SAML information.", user.getUuid());

        return user;
    }

    private void fireNewSamlUserCreated(User newUser) {
        serverEventPublisher.publishEvent(new NewUserAccountCreatedFromSamlEvent(newUser));
    }

    private void fireUserSignedUp(User user) {
        // This runs only after the ownership check has passed, and before updateUser saves the
        // converted account. It parses the user's UUID string, and UUID.fromString throws
        // IllegalArgumentException if that string is malformed.
        var event = SecuTransferUserSignedUp.now(
                SecutransferUserId.from(UUID.fromString(user.getUuid())),
                SecutransferUserEmail.from(user.getEmail()).get(),
                SignUpSource.SAML_SIGNUP
        );
        secutransferUsers.trigger(event);
    }

}
