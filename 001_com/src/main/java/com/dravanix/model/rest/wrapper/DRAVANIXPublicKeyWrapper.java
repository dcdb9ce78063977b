/*
 * A REST answer that carries a user's public key.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXPublicKeyWrapper {
}
