/*
 * An access descriptor for a recipient named by email, as the REST API hands it out and takes it
 * in: its uuid, the recipient's email, the access key, the hash of the public key the access key
 * is encrypted with, and the uuid of what it opens.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXAccessDescriptorWithEmail;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccessDescriptorWithEmailREST implements DRAVANIXAccessDescriptorWithEmail {

    private String uuid;

    private String userEmail;

    private String accessKey;

    private String publicKeyHash;

    private String accessibleUuid;
}
