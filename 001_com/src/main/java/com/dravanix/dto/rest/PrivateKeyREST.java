/*
 * A user's private key as the REST API hands it out, encrypted with the user's SecuPass, together
 * with the user's uuid.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PrivateKeyREST {

    private String uuid;

    private String userUuid;

    private String encryptedPrivateKey;
}
