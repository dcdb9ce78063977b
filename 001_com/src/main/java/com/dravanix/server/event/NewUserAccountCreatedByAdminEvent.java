/*
 * Published when an administrator created a new account in the user administration and had its
 * account data sent to it, after the account has been saved.
 */
package com.dravanix.server.event;

import com.dravanix.model.IUser;

import lombok.Value;

@Value
public class NewUserAccountCreatedByAdminEvent {

    IUser user;
}
