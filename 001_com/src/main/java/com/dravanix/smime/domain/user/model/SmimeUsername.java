/*
 * The login name of the single SMIME system user. There is only one such user, so its name is
 * fixed.
 */
package com.dravanix.smime.domain.user.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SmimeUsername {

    private static final String NAME = "smimeuser";

    @NonNull String name;

    public static SmimeUsername create() {
        return new SmimeUsername(NAME);
    }
}
