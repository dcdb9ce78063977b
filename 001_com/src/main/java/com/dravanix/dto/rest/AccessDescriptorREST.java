/*
 * An access descriptor as the REST API hands it out and takes it in: its uuid, the user it is
 * meant for (uuid and email), the access key, the hash of the public key the access key is
 * encrypted with, and the uuid of what it opens.
 */
package com.dravanix.dto.rest;

import com.dravanix.model.rest.DRAVANIXAccessDescriptor;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AccessDescriptorREST implements DRAVANIXAccessDescriptor {

    private String uuid;

    private String userUuid;

    private String userEmail;

    private String accessKey;

    private String publicKeyHash;

    private String accessibleUuid;
}
