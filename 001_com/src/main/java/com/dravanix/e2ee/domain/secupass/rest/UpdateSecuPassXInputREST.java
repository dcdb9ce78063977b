/*
 * The new key material of a SecuPass X change, and the account password that confirms it.
 */
package com.dravanix.e2ee.domain.secupass.rest;

import lombok.Data;

@Data
public class UpdateSecuPassXInputREST {

    private String encryptedPrivateKeyV3;
    private String encryptedPrivateKeyV2;
    private String encryptedPrivateKeyV2Salt;
    private AccountPassword accountPassword;
}
