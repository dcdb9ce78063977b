/*
 * Builds and stores a new user for a SAML login and then announces the groups the user starts in.
 * The user manager creates the base entity from username and email. This class copies the
 * remaining SAML attributes onto it and applies the default SAML groups before saving.
 */
package com.dravanix.user.domain.user.infrastructure.adapter;

import com.dravanix.server.authentication.mapping.GroupMapping;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.model.User;
import com.dravanix.user.domain.user.infrastructure.NewSamlUser;
import com.dravanix.user.domain.user.model.AccountCreationSource;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
class CreateSamlUser {
    private final IUserManager userManager;
    private final SaveUser saveUser;
    private final GroupMapping samlGroupMapping;

    /**
     * The qualifier chooses the SAML group mapping bean from among GroupMapping beans.
     */
    CreateSamlUser(IUserManager userManager,
                   SaveUser saveUser,
                   @Qualifier("samlGroupMapping") GroupMapping samlGroupMapping) {
        this.userManager = userManager;
        this.saveUser = saveUser;
        this.samlGroupMapping = samlGroupMapping;
    }

    User create(NewSamlUser newSamlUser) {
        User user = userManager.initializeUserRegisteringThroughSamlLogin(
            newSamlUser.username(),
            newSamlUser.email()
        );
        user.setExternalId(newSamlUser.externalId());
        user.setFirstName(newSamlUser.firstName());
        user.setLastName(newSamlUser.lastName());
        user.setEnabled(newSamlUser.enabled());
        // The account is marked as SAML and explicitly not LDAP, whatever the initializer set.
        user.setLdapUser(false);
        user.setSamlUser(true);

        // Default groups are added before the save, so they are stored with the new user.
        samlGroupMapping.mapDefaultGroupsToUser(user);
        // The save passes true and records SCIM as the creation source for this account.
        saveUser.saveUser(user, true, AccountCreationSource.SCIM);
        // The old membership list is empty, so every group from the save above is reported as
        // newly joined; the current groups are copied into an immutable list first.
        saveUser.publishGroupMembershipEvents(user, List.of(), List.copyOf(user.getGroups()));
        return user;
    }
}
