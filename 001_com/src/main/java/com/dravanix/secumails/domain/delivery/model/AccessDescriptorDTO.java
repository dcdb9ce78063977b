/*
 * A stored access descriptor of a user: the uuid of what it opens, the user it is meant for, the
 * access key (null while pending) and the hash of the public key the access key is encrypted
 * with.
 */
package com.dravanix.secumails.domain.delivery.model;

import java.util.UUID;

public record AccessDescriptorDTO(UUID accessibleUuid, UUID userUuid, String accessKey, String publicKeyHash) {
}
