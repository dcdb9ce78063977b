/*
 * A user's version-2 SecuPass: the private key encrypted with the SecuPass, and the salt the
 * SecuPass's key is derived with.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

public record SecuPassV2(SecutransferUserId owner, String encryptedPrivateKey, String encryptedPrivateKeySalt) {
}
