/*
 * A key pair a user registers for end-to-end encryption, as the client sends it: the private key
 * encrypted with the user's SecuPass, the public key in PEM form and the salt the SecuPass was
 * derived with. The server stores the three values as they are.
 */
package com.dravanix.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class KeyPairDTO {

    private final String encryptedPrivateKey;

    private final String publicKeyAsPEM;

    private final String secuPassGenerationSalt;
}
