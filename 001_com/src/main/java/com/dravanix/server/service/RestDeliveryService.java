/*
 * Forwards the REST delivery operations to the delivery manager. It adds Spring Security checks to
 * two of them and maps a newly created delivery share to its transfer type before returning it.
 */
package com.dravanix.server.service;

import com.dravanix.server.manager.delivery.RestDeliveryManager;
import com.dravanix.server.manager.transfer.AbstractRestService;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.IDeliveryShare;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Simple delegation pattern for the deprecated REST delivery API endpoint.
 */
@Service
@Deprecated
public class RestDeliveryService extends AbstractRestService implements IRestDeliveryService {
	/**
	 * Field-injected by Spring; the denyAll accessors below stop other beans from reading or
	 * replacing it through the proxy.
	 */
	@Autowired
	private RestDeliveryManager restDeliveryManager;

	/**
	 * Senders and submitters may commit a share only when the node permission checker admits the
	 * given uuid.
	 */
	@Override
	@PreAuthorize("hasAnyAuthority('ROLE_SUBMITTER', 'ROLE_SENDER') AND @authz.checkParam(#deliveryShareUuid, 'accessNodePermissionChecker')")
	public void commitDelivery(final String deliveryShareUuid, final String clientIdentifier) throws Exception {
		restDeliveryManager.commitDelivery(deliveryShareUuid, clientIdentifier);
	}

	@Override
	public void commitDeliveryDownload(final String deliveryShareUuid, final String callingAgent) throws Exception {
		restDeliveryManager.commitDeliveryDownload(deliveryShareUuid, callingAgent);
	}

	/**
	 * Rolling back on every Exception also covers the checked exceptions the manager may throw,
	 * which Spring would otherwise commit.
	 */
	@Override
	@PreAuthorize("hasAuthority('ROLE_SENDER')")
	@Transactional(rollbackFor = Exception.class)
	public IDeliveryShare createDeliveryAndAuthorizeUploadTicket(final String subject, final String message, final int securityLevel, final String recipients, final int expirationPeriodDays, final String namespace, final String password) throws Exception {
		IDeliveryShare deliveryShare = restDeliveryManager.createDeliveryAndAuthorizeUploadTicket(subject, message, securityLevel, recipients, expirationPeriodDays, namespace, password);
		// The assembler is inherited from AbstractRestService and copies the manager's result into
		// a DeliveryShare.
		return getAssembler().map(deliveryShare, DeliveryShare.class);
	}

	@PreAuthorize("denyAll")
	public RestDeliveryManager getRestDeliveryManager() {
		return restDeliveryManager;
	}

	@PreAuthorize("denyAll")
	public void setRestDeliveryManager(RestDeliveryManager restDeliveryManager) {
		this.restDeliveryManager = restDeliveryManager;
	}
}
