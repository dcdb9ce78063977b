/*
 * A password as the password encoder stored it.
 */
package com.dravanix.server.model;

import java.util.Optional;

public final class HashedPassword {

    private final String value;

    public HashedPassword(String value) {
        this.value = value;
    }

    /**
     * Wraps the given value as it is; nothing is hashed here.
     */
    public static HashedPassword from(String value) {
        return new HashedPassword(value);
    }

    /**
     * A null value comes back as an empty Optional.
     */
    public Optional<String> getValue() {
        return Optional.ofNullable(value);
    }
}
