/*
 * An access key in the legacy (SecuPass V2) form, as a client seals it for one user and one
 * accessible. Null stands for a pending descriptor whose key is still to be released; the key
 * itself never shows up in toString, so it stays out of logs.
 */
package com.dravanix.server.manager.key;

import org.jspecify.annotations.Nullable;

public record LegacyAccessKey(@Nullable String value) {

    /**
     * Length of the ACCESSDESCRIPTOR.ACCESSKEY column.
     */
    private static final int MAXIMUM_LENGTH = 512;

    public LegacyAccessKey {
        if (value != null && value.length() > MAXIMUM_LENGTH) {
            throw new IllegalArgumentException("Access key must not be longer than " + MAXIMUM_LENGTH + " characters");
        }
    }

    @Override
    public String toString() {
        return "LegacyAccessKey[" + (this.value == null ? "pending" : "set") + ']';
    }
}
