/*
 * Finds deliveries by uuid, creates the delivery of a share to one recipient (or the sender's own
 * delivery, with no recipient), and tells the language a delivery message goes out in: the
 * configured notification language, else the logged-in sender's.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IMessage;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@SuppressWarnings("removal")
@Component("deliveryNoCycleManager")
@RequiredArgsConstructor
public class DeliveryNoCycleManagerImpl implements IDeliveryNoCycleManager {

    private final IDeliveryRepository deliveryRepository;
    private final IConfigManager configManager;
    private final FindLoggedInUser findLoggedInUser;

    @Override
    public IDelivery findDeliveryByUuid(String deliveryUuid) {
        return deliveryRepository.findByUuid(deliveryUuid);
    }

    /**
     * A delivery of a share that is already stored is saved at once; one of a new share is saved
     * with it.
     */
    @Override
    @Transactional
    public IDelivery createDelivery(IDeliveryShare deliveryShare, IRecipient recipient, ISender sender, IMessage message,
            boolean existingDeliveryShare) {
        Delivery delivery = new Delivery();
        delivery.setRecipient(recipient);
        delivery.setSender(sender);
        delivery.setMessage(message);
        delivery.setSecurityLevel(deliveryShare.getSecurityLevel());
        delivery.setCreatedBy(sender != null ? sender.getUuid() : null);
        delivery.setLanguage(determineMessageLanguage(message, deliveryShare.getSecurityLevel()));
        deliveryShare.getDeliveries().add(delivery);
        return existingDeliveryShare ? deliveryRepository.save(delivery) : delivery;
    }

    @Override
    public String determineMessageLanguage(IMessage message, int languageId) {
        String configured = configManager.findValueString("dravanix.notification.template.email.language");
        if (StringUtils.isNotBlank(configured)) {
            return configured;
        }
        IUser sender = findLoggedInUser.findLoggedInUser();
        return sender != null ? sender.getLanguage() : null;
    }
}
