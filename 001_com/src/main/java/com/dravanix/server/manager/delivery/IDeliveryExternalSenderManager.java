/*
 * The outside sender of a delivery share that a partner system created: records the sender's
 * address and the uuid the partner gave the share in the share's extension, and tells a share's
 * originator address.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.model.IDeliveryShare;

import java.util.Optional;

public interface IDeliveryExternalSenderManager {

    DeliveryShareExtension storeExtensionAttributesForDeliveryShare(IDeliveryShare deliveryShare, String originatorAddress,
            String sourceSystemShareUuid, String passwordHash);

    /**
     * The address of the outside sender the share was created for; empty for a share without an
     * extension or without an originator address.
     */
    Optional<String> findOriginatorAddress(String deliveryShareUuid);
}
