/*
 * Raised when a user registered a key pair and keyless access descriptors were prepared for what
 * the user had received before: the user with the new public key and its hash, and for each
 * accessible (file or message) the user who sent it and can now release its key.
 */
package com.dravanix.user.domain.user.model;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class UserReleasableAccessDescriptorsCreated {

    @NonNull UUID userId;
    String email;
    @NonNull String publicKey;
    @NonNull String publicKeyHash;
    @NonNull List<UserReleasableAccessDescriptor> releasableAccessDescriptors;
    @NonNull Instant when;

    public static UserReleasableAccessDescriptorsCreated now(UUID userId, String email, String publicKey, String publicKeyHash,
                                                             List<UserReleasableAccessDescriptor> releasableAccessDescriptors) {
        return new UserReleasableAccessDescriptorsCreated(userId, email, publicKey, publicKeyHash,
                List.copyOf(releasableAccessDescriptors), Instant.now());
    }

    /**
     * One accessible waiting for its key, and the user (sender or share owner) to release it.
     */
    @Value
    public static class UserReleasableAccessDescriptor {

        @NonNull UUID accessibleId;
        @NonNull UUID senderId;
    }
}
