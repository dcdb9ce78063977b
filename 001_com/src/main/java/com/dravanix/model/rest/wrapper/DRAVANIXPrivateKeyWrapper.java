/*
 * A REST answer that carries a user's encrypted private key.
 */
package com.dravanix.model.rest.wrapper;

public interface DRAVANIXPrivateKeyWrapper {
}
