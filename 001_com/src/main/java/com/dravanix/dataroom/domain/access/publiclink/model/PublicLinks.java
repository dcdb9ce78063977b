/*
 * The public links of the data rooms.
 */
package com.dravanix.dataroom.domain.access.publiclink.model;

import java.util.Optional;

public interface PublicLinks {

    /**
     * Empty for an unknown or expired token.
     */
    Optional<PublicLink> findBy(PublicLinkTokenValue token);
}
