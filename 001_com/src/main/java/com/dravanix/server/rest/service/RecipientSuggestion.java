/*
 * One suggestion of the SecuForms autocompletion: a user or a user group that can be chosen as a
 * form's sender or recipient, with its uuid, its name (a user's display label, a group's name), a
 * user's address, and whether it can receive end-to-end encrypted content.
 */
package com.dravanix.server.rest.service;

import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.User;

public record RecipientSuggestion(Type type, String uuid, String name, String email, boolean e2eEnabled) {

    public enum Type {
        USER,
        GROUP
    }

    public static RecipientSuggestion forUser(final User user) {
        return new RecipientSuggestion(Type.USER, user.getUuid(), user.getDisplayLabel(), user.getEmail(), user.isE2eEnabled());
    }

    /**
     * A group carries no address; whether all of its members can receive end-to-end encrypted
     * content is decided by the caller.
     */
    public static RecipientSuggestion forGroup(final IUserGroup userGroup, final boolean e2eCompatible) {
        return new RecipientSuggestion(Type.GROUP, userGroup.getUuid(), userGroup.getName(), null, e2eCompatible);
    }
}
