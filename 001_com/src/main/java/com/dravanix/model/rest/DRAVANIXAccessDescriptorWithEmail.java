/*
 * An access descriptor for a recipient named by email, as a REST request names it: the access key
 * and the hash of the public key it is encrypted with.
 */
package com.dravanix.model.rest;

public interface DRAVANIXAccessDescriptorWithEmail {

    String getAccessKey();

    String getPublicKeyHash();
}
