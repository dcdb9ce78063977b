/*
 * A delivery share as the delivery ACL hands it to the application services.
 */
package com.dravanix.secumails.domain.delivery.application.wrapper;

import com.dravanix.server.model.IDeliveryShare;

public record DeliveryShareWrapper(IDeliveryShare deliveryShare) {
}
