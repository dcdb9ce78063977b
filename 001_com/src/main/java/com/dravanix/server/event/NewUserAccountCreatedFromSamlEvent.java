/*
 * Published when a SAML login created a new local account, after the account has been saved.
 */
package com.dravanix.server.event;

import com.dravanix.model.IUser;

import lombok.Value;

@Value
public class NewUserAccountCreatedFromSamlEvent {

    IUser user;
}
