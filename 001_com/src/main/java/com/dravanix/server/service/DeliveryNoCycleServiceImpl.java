/*
 * Deprecated service with a single transactional lookup of a delivery by UUID. It forwards to the
 * no-cycle delivery manager and wraps the result in a DeliveryReference.
 */
package com.dravanix.server.service;

import com.dravanix.server.manager.delivery.IDeliveryNoCycleManager;
import com.dravanix.service.DeliveryReference;
import com.dravanix.service.IDeliveryNoCycleService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Component( "deliveryNoCycleService")
@Deprecated(forRemoval = true, since = "4.55.0")
public class DeliveryNoCycleServiceImpl implements IDeliveryNoCycleService {
	private final IDeliveryNoCycleManager deliveryNoCycleManager;
	/**
	 * Access needs an anonymous or anonymous-receiver authority, plus acceptance of the delivery
	 * UUID by either the recipient or the sender access checker.
	 */
	@Override
	@Transactional
	@PreAuthorize("(hasAuthority('ROLE_RECEIVER_ANONYMOUS') OR hasAuthority('ROLE_ANONYMOUS')) AND (@authz.checkParam(#deliveryUuid, 'recipientAccessDeliveryPermissionChecker') OR @authz.checkParam(#deliveryUuid, 'senderAccessDeliveryPermissionChecker'))")
	public DeliveryReference findDeliveryByUuid(String deliveryUuid) {
		return DeliveryReference.of(this.deliveryNoCycleManager.findDeliveryByUuid( deliveryUuid ));
	}
}
