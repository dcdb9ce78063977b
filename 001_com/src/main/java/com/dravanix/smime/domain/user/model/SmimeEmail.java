/*
 * The e-mail address of the single SMIME system user. The user never receives mail, so the
 * address is a fixed one on a local host.
 */
package com.dravanix.smime.domain.user.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SmimeEmail {

    private static final String ADDRESS = "smime@localhost.com";

    @NonNull String address;

    public static SmimeEmail create() {
        return new SmimeEmail(ADDRESS);
    }
}
