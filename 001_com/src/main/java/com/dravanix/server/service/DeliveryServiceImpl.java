/*
 * Spring service facade over the delivery manager. Each method first passes a @PreAuthorize
 * expression, either a role check alone or a role combined with named permission checkers applied
 * to a UUID argument, and then forwards to the manager. Lookups that return a delivery wrap it in
 * DeliveryReference. Only deliver and the two delivery-returning share lookups declare a
 * transaction here.
 */
package com.dravanix.server.service;

import com.dravanix.model.IUser;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.delivery.IDeliveryManager;
import com.dravanix.server.model.User;
import com.dravanix.service.DeliveryReference;
import com.dravanix.service.IDeliveryService;

import java.util.Date;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@RequiredArgsConstructor
@Component("deliveryService")
public class DeliveryServiceImpl implements IDeliveryService {
	

	private final IDeliveryManager deliveryManager;
	private final DTOAssembler assembler;

	/**
	 * Only the anonymous role is required; no checker is applied to the delivery UUID.
	 */
	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public void attachDisclaimerInformationToDelivery(String deliveryUuid, Date date, String remoteAddress, String disclaimerHash) {
		deliveryManager.attachDisclaimerInformationToDelivery(deliveryUuid, date, remoteAddress, disclaimerHash);

	}

	/**
	 * Allowed for a UI user who owns the share, or for an anonymous caller whom the
	 * add-as-recipient checker accepts; recipientAddresses is passed on as one unparsed string.
	 */
	@Override
	@PreAuthorize("((hasAuthority('ROLE_UI_USER') AND @authz.checkParam(#deliveryShareUuid, 'ownerAccessExistingSharePermissionChecker')) OR (hasAuthority('ROLE_ANONYMOUS') AND @authz.checkParam(#deliveryShareUuid, 'addAsRecipientPermissionChecker')))")
	@Transactional
	public void deliver( final String deliveryShareUuid, final String recipientAddresses ) throws Exception {
		deliveryManager.deliver( deliveryShareUuid, recipientAddresses );

	}

	@Override
	@Transactional
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS') AND @authz.checkParam(#shareUuid, 'accessDeliveryOfDeliverySharePermissionChecker')")
	public DeliveryReference findDeliveryByDeliveryShareUuidAndRecipient(String shareUuid, IUser recipient) {
		return DeliveryReference.of(this.deliveryManager.findDeliveryByDeliveryShareUuidAndRecipient(shareUuid, recipient));
	}

	/**
	 * No role is required here, only acceptance of the share UUID by the node access checker.
	 */
	@Override
	@Transactional
	@PreAuthorize("@authz.checkParam(#deliveryShareUuid, 'accessNodePermissionChecker')")
	public DeliveryReference findDeliveryFromShareByLoggedInUser(final String deliveryShareUuid) {
		return DeliveryReference.of(this.deliveryManager.findDeliveryFromShareByLoggedInUser( deliveryShareUuid ));
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public String findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender(String shareUuid, IUser recipientOrSender){
		// The caller's IUser is mapped to the server User model before the manager call, so the
		// manager receives a User instance whatever implementation was passed in.
		IUser user = assembler.map(recipientOrSender, User.class);
		return this.deliveryManager.findDeliveryUuidByDeliveryShareUuidAndRecipientOrSender(shareUuid, user);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public int findSecurityLevelOfDeliveryShare(final String deliveryShareUuid) {
		return deliveryManager.findSecurityLevelOfDeliveryShare( deliveryShareUuid );
	}

	/**
	 * Guarded by the anonymous role alone; containsFiles is forwarded to the manager unchanged.
	 */
	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public void markDeliveryRead(final String messageUuid, boolean containsFiles) {
		deliveryManager.markDeliveryRead( messageUuid, containsFiles);
	}

	/**
	 * Only a UI user whom the sender checker accepts for this delivery may trigger the
	 * notification.
	 */
	@Override
	@PreAuthorize("hasAuthority('ROLE_UI_USER') AND @authz.checkParam(#deliveryUuid, 'senderAccessDeliveryPermissionChecker')")
	public void sendDeliveryNotification(String deliveryUuid) throws Exception {
		this.deliveryManager.sendDeliveryNotification(deliveryUuid);
	}

}
