/*
 * The user group the SMIME system user is the only member of: its name, the role authorities it
 * holds and its flags. It is a system-managed group, so it is neither fixed nor a system group
 * and only the SMIME user domain changes or removes it.
 */
package com.dravanix.smime.domain.user.model;

import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SmimeGroup {

    private static final String DEFAULT_NAME = "SMIME";
    private static final Set<String> DEFAULT_ROLE_AUTHORITIES = Set.of("ROLE_SENDER");

    @NonNull String name;
    @NonNull Set<String> roleAuthorities;
    boolean fixed;
    boolean systemGroup;
    boolean systemManagedGroup;

    public static SmimeGroup defaultGroup() {
        return new SmimeGroup(DEFAULT_NAME, DEFAULT_ROLE_AUTHORITIES, false, false, true);
    }
}
