/*
 * The desired state of the SMIME system user: its fixed name and address, the given password,
 * the default SMIME group as its only group, enabled and system-managed.
 */
package com.dravanix.smime.domain.user.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SmimeUser {

    @NonNull SmimeUsername username;
    @NonNull SmimeEmail email;
    @NonNull SmimePassword password;
    @NonNull SmimeGroup group;
    boolean enabled;
    boolean systemManaged;

    public static SmimeUser from(SmimePassword password) {
        return new SmimeUser(SmimeUsername.create(), SmimeEmail.create(), password, SmimeGroup.defaultGroup(), true, true);
    }
}
