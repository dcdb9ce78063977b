/*
 * The port through which a partner system releases a user's access key for an accessible here,
 * given by the accessible's own uuid or by the uuid of its delivery share.
 */
package com.dravanix.secumails.domain.delivery.infrastructure;

import com.dravanix.model.IAccessDescriptor;

public interface CreateAccessDescriptorFromPartner {

    /**
     * Stores the key for the user (a repeated call keeps the key stored first) and grants what it
     * opens; returns the user's descriptor.
     */
    IAccessDescriptor createAccessDescriptorWithAccessibleProxyUuid(String userUuid, String accessKey,
            String publicKeyHash, String accessibleProxyUuid);
}
