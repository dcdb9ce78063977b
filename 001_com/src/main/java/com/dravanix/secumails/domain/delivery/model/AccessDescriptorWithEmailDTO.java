/*
 * A stored access descriptor of a user named by email: the uuid of what it opens, the user's
 * email, the access key (null while pending) and the hash of the public key the access key is
 * encrypted with.
 */
package com.dravanix.secumails.domain.delivery.model;

import java.util.UUID;

public record AccessDescriptorWithEmailDTO(UUID accessibleUuid, String email, String accessKey, String publicKeyHash) {
}
