/*
 * Published when a user has signed up for an account. It carries the new user; listeners such as
 * the PIP tracking of new accounts react to it.
 */
package com.dravanix.server.event;

import com.dravanix.model.IUser;

import lombok.NonNull;
import lombok.Value;

@Value
public class SignUpRequestedEvent {

    @NonNull IUser user;
}
