/*
 * Keeps the outside sender of partner-created delivery shares in the DELIVERYSHAREEXTENSION row of
 * the share: the sender's address and the partner's own uuid for the share, by which a repeated
 * registration is recognised.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.DeliveryShareExtension;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryShareExtensionRepository;

import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("deliveryExternalSenderManager")
@RequiredArgsConstructor
public class DeliveryExternalSenderManagerImpl implements IDeliveryExternalSenderManager {

    private final IDeliveryShareExtensionRepository deliveryShareExtensionRepository;

    /**
     * The extension has no password column: the partner's password hash is the share's own, stored
     * on the share when it was created, so it is not copied here.
     */
    @Override
    @Transactional
    public DeliveryShareExtension storeExtensionAttributesForDeliveryShare(IDeliveryShare deliveryShare, String originatorAddress,
            String sourceSystemShareUuid, String passwordHash) {
        DeliveryShareExtension extension = new DeliveryShareExtension();
        extension.setDeliveryShare((DeliveryShare) deliveryShare);
        extension.setOriginatorAddress(originatorAddress);
        extension.setOriginatorSourceSystemShareUuid(sourceSystemShareUuid);
        DeliveryShareExtension saved = deliveryShareExtensionRepository.save(extension);
        log.info("Delivery share [{}] was created for source system share [{}]", deliveryShare.getUuid(), sourceSystemShareUuid);
        return saved;
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<String> findOriginatorAddress(String deliveryShareUuid) {
        return deliveryShareExtensionRepository.findByDeliveryShareUuid(deliveryShareUuid)
                .map(DeliveryShareExtension::getOriginatorAddress);
    }
}
