/*
 * Declares lookups from a delivery uuid, or from a delivery share uuid scoped to a user, to a
 * DeliveryShareWrapper, plus a lookup from a DeliveryShareId to a delivery uuid. The last method
 * takes no user argument, so an implementation must determine the logged-in user itself. Behaviour
 * on missing entries is left to implementations.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.secumails.domain.delivery.application.wrapper.DeliveryShareWrapper;
import com.dravanix.secumails.domain.delivery.model.DeliveryShareId;

public interface IDeliveryShareACL {
    /**
     * Get the delivery share wrapper by using the delivery uuid.
     *
     * @param deliveryUuid the delivery uuid that must match within the wrapper
     * @return the DeliveryShareWrapper
     */
    DeliveryShareWrapper getDeliveryShareWrapperByDeliveryId(String deliveryUuid);

    /**
     * Resolve the delivery share wrapper based on the provided delivery share uuid
     * and the logged-in user uuid.
     *
     * @param deliveryShareUuid  the delivery share uuid that must match within the wrapper
     * @param loggedInUserUuid   the logged-in user uuid
     * @return the DeliveryShareWrapper
     */
    DeliveryShareWrapper getDeliveryShareWrapperByDeliveryShareId(String deliveryShareUuid, String loggedInUserUuid);

    /**
     * Find the delivery uuid of the logged-in user for the given delivery share id.
     *
     * @param deliveryShareId the delivery share id
     */
    String findDeliveryUuidForLoggedInUser(DeliveryShareId deliveryShareId);
}
