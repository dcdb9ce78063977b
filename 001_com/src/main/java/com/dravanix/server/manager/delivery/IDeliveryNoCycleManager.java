/*
 * Declares a lookup, creation and language helper for deliveries, marked deprecated and due for
 * removal.
 */
package com.dravanix.server.manager.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IMessage;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;
import com.dravanix.server.model.IDeliveryShare;
import com.dravanix.service.IService;

@Deprecated(since = "4.55.0", forRemoval = true)
public interface IDeliveryNoCycleManager extends IService {

    IDelivery findDeliveryByUuid(final String deliveryUuid);

    /**
     * The existingDeliveryShare flag tells creation whether the passed share is already in place.
     */
    IDelivery createDelivery(final IDeliveryShare deliveryShare,
                             final IRecipient recipient,
                             final ISender sender,
                             final IMessage message,
                             final boolean existingDeliveryShare);

    String determineMessageLanguage(final IMessage message,
                                    final int languageId);
}
