/*
 * A user's SecuPass was reset: the user's key pair is gone.
 */
package com.dravanix.user.domain.user.model;

import java.util.UUID;

import lombok.Value;

@Value(staticConstructor = "from")
public class UserSecuPassReset {

    UUID userUuid;
}
