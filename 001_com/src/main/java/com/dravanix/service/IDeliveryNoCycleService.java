/*
 * Deprecated lookup that returns a DeliveryReference for a delivery uuid.
 */
package com.dravanix.service;

@Deprecated(forRemoval = true, since = "4.55.0")
public interface IDeliveryNoCycleService extends IService {

    DeliveryReference findDeliveryByUuid(
        String deliveryUuid);
}
