/*
 * The public key of a user's end-to-end key pair and its hash, as the user record gives them.
 * Both are missing (null) for an account without a key pair, and the key is also missing while
 * end-to-end encryption is off for the account.
 */
package com.dravanix.user.domain.user.model;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Value;

import org.jspecify.annotations.Nullable;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class SecutransferUserPublicKeyInformation {

    @Nullable String publicKey;
    @Nullable String publicKeyHash;

    public static SecutransferUserPublicKeyInformation from(@Nullable String publicKey, @Nullable String publicKeyHash) {
        return new SecutransferUserPublicKeyInformation(publicKey, publicKeyHash);
    }
}
