/*
 * REST answer naming the recipients who must confirm a code by SMS (DAR) but have no phone number
 * yet, so the sender can supply one: {"recipients": [{"uuid", "email", "name"}, ...]}.
 */
package com.dravanix.server.rest.service;

import com.dravanix.model.IUser;

import java.util.List;

public record DarRecipientResponse(List<DarRecipient> recipients) {

    public static DarRecipientResponse from(final List<? extends IUser> users) {
        return new DarRecipientResponse(users.stream()
                .map(user -> new DarRecipient(user.getUuid(), user.getEmail(), user.getDisplayLabel()))
                .toList());
    }

    /**
     * One recipient, named by its display label.
     */
    public record DarRecipient(String uuid, String email, String name) {
    }
}
