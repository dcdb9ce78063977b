/*
 * An access descriptor as a REST request names it: the access key, the hash of the public key it
 * is encrypted with and the uuid of what it opens. A request body of this type is read as an
 * AccessDescriptorREST.
 */
package com.dravanix.model.rest;

import com.dravanix.dto.rest.AccessDescriptorREST;

import tools.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = AccessDescriptorREST.class)
public interface DRAVANIXAccessDescriptor {

    String getAccessKey();

    String getPublicKeyHash();

    String getAccessibleUuid();
}
