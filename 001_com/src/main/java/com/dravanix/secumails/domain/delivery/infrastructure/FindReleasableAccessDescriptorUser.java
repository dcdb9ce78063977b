/*
 * Finds the user who released access keys for an accessible (a file node, a delivery share or
 * its message), so that pending keys of the accessible can be asked of that user.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.Optional;
import java.util.UUID;

public interface FindReleasableAccessDescriptorUser {

    /**
     * Empty when nobody released a key for the accessible.
     */
    Optional<UUID> findReleaserUserByProxyAccessibleUuid(UUID accessibleUuid);
}
