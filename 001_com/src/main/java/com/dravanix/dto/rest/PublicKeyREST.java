/*
 * A user's public key as the REST API hands it out: the user's uuid (as uuid and userUuid), the
 * public key and its hash (null when the user has none) and the user's email address.
 */
package com.dravanix.dto.rest;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PublicKeyREST {

    private final String uuid;

    private final String userUuid;

    private final String publicKey;

    private final String publicKeyHash;

    private final String userEmail;
}
