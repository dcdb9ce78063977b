/*
 * Published when a user changed one of the properties of their own account, after the change has
 * been saved. It carries the user, the property's name as the User entity names it (e.g.
 * User_.PIP_ENABLED) and its new value.
 */
package com.dravanix.server.event;

import com.dravanix.model.IUser;

import lombok.NonNull;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
public class UserPropertyChangedEvent {

    @NonNull IUser user;
    @NonNull String property;
    @Nullable Object newValue;
}
