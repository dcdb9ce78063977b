/*
 * What a public key lookup finds about a user: the user's id and email address, and the public
 * key of the user's end-to-end key pair with its hash. Key and hash are empty for an account
 * without a key pair, and the key also while end-to-end encryption is off for the account.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.user.domain.user.model.SecutransferUserId;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PublicKeyInformation {

    SecutransferUserId userId;
    @Nullable String publicKey;
    @Nullable String publicKeyHash;
    String userEmail;

    public static PublicKeyInformation from(SecutransferUserId userId, @Nullable String publicKey,
            @Nullable String publicKeyHash, String userEmail) {
        return new PublicKeyInformation(userId, publicKey, publicKeyHash, userEmail);
    }

    public Optional<String> getPublicKey() {
        return Optional.ofNullable(this.publicKey);
    }

    public Optional<String> getPublicKeyHash() {
        return Optional.ofNullable(this.publicKeyHash);
    }
}
