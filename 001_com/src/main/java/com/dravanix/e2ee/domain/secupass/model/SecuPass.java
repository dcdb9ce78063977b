/*
 * A user's SecuPass, the password that protects the user's key pair for end-to-end encryption,
 * as far as others need to know of it: whose it is and the hash of the public key it protects.
 */
package com.dravanix.e2ee.domain.secupass.model;

import com.dravanix.user.domain.user.model.SecutransferUserId;

public record SecuPass(SecutransferUserId owner, String publicKeyHash) {
}
