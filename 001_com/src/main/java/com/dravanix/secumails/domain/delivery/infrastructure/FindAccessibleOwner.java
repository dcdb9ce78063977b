/*
 * Finds the uuid of the user owning an accessible item (a delivery share, a delivery template's
 * message or a file node of a share); empty when there is none.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import java.util.Optional;

public interface FindAccessibleOwner {

    Optional<String> findOwnerOf(String accessibleUuid);
}
