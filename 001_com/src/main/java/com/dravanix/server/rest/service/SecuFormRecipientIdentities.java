/*
 * Strips recipient DTOs down to identity data before they are serialized. project copies a user's
 * uuid, username, name, email and e2e flag, and a group's uuid and name, into private subclasses.
 * Their Jackson annotation limits serialization to those properties, and project builds a new
 * recipient around them.
 */
package com.dravanix.server.rest.service;

import com.fasterxml.jackson.annotation.JsonIncludeProperties;
import com.dravanix.dto.UserGroupDTO;
import com.dravanix.dto.rest.SecuFormCustomFieldREST;
import com.dravanix.dto.rest.SecuFormRecipientREST;
import com.dravanix.dto.rest.UserREST;

import java.util.stream.Collectors;

final class SecuFormRecipientIdentities {

    private SecuFormRecipientIdentities() {
    }

    /**
     * Mutates the given field in place by replacing each select value's recipients with a set of
     * projected copies. A null field, null select values or null recipients are left untouched.
     */
    static SecuFormCustomFieldREST minimize(SecuFormCustomFieldREST customField) {
        if (customField != null && customField.getSelectValues() != null) {
            customField.getSelectValues().forEach(rest -> {
                if (rest.getSecuFormRecipients() != null) {
                    rest.setSecuFormRecipients(rest.getSecuFormRecipients().stream()
                            .map(SecuFormRecipientIdentities::project)
                            .collect(Collectors.toSet()));
                }
            });
        }
        return customField;
    }

    static SecuFormRecipientREST minimize(SecuFormRecipientREST recipient) {
        return recipient == null ? null : project(recipient);
    }

    /**
     * A null user or group in the source stays null in the copy, and the recipient uuid and e2e
     * flag are carried over unchanged.
     */
    private static SecuFormRecipientREST project(SecuFormRecipientREST source) {
        IdentityUser user = null;
        IdentityGroup group = null;
        if (source.getUser() != null) {
            user = new IdentityUser();
            user.setUuid(source.getUser().getUuid());
            user.setUsername(source.getUser().getUsername());
            user.setName(source.getUser().getName());
            user.setEmail(source.getUser().getEmail());
            user.setE2eEnabled(source.getUser().isE2eEnabled());
        }
        if (source.getGroup() != null) {
            group = new IdentityGroup();
            group.setUuid(source.getGroup().getUuid());
            group.setName(source.getGroup().getName());
        }
        return new SecuFormRecipientREST(source.getUuid(), user, group, source.isE2eEnabled());
    }

    @JsonIncludeProperties({"uuid", "username", "name", "email", "e2eEnabled"})
    private static final class IdentityUser extends UserREST {
    }

    @JsonIncludeProperties({"uuid", "name"})
    private static final class IdentityGroup extends UserGroupDTO {
    }
}
