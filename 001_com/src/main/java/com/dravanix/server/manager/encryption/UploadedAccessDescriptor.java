/*
 * Carries one access descriptor as uploaded by a client.
 */
package com.dravanix.server.manager.encryption;

import org.jspecify.annotations.NullMarked;
import org.jspecify.annotations.Nullable;

@NullMarked
public record UploadedAccessDescriptor(
        @Nullable String accessKey,
        @Nullable /* hash of the used keypair */ String publicKeyHash,
        String accessibleUuid
) {
    /**
     * Prints only accessibleUuid, so the key and hash stay out of logs.
     */
    @Override
    public String toString() {
        return "UploadedAccessDescriptor[" +
                "accessibleUuid=" + this.accessibleUuid + ']';
    }
}
