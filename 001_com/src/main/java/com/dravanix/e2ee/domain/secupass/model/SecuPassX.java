/*
 * A user's SecuPass X: the user's key pair as SecuPass (V1) knows it, the private key encrypted
 * for the version-2 clients with its salt, and the private key encrypted for the version-3
 * clients.
 */
package com.dravanix.e2ee.domain.secupass.model;

import lombok.Value;

@Value(staticConstructor = "from")
public class SecuPassX {

    SecuPass secuPass;
    SecuPassV2 secuPassV2;
    String encryptedPrivateKeyV3;
}
