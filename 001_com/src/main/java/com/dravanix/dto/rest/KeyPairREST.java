/*
 * A user's end-to-end key pair as the REST API hands it out and takes it in: the user's uuid, the
 * public key, the private key encrypted with the user's SecuPass and the salt the SecuPass was
 * derived with.
 */
package com.dravanix.dto.rest;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class KeyPairREST {

    private String uuid;

    private String publicKey;

    private String encryptedPrivateKey;

    private String salt;
}
