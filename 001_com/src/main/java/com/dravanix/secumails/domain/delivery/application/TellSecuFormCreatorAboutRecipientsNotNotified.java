/*
 * Tells a SecuForm's creator that recipients were not notified, but only when the form's own
 * sender cannot change recipients and the creator can. The entry method swallows runtime failures,
 * so the caller's sender notification still runs. The creator's enabled state and roles are
 * checked by UUID before the notification view is loaded, and the creator must also accept emails.
 */
package com.dravanix.secumails.domain.delivery.application;

import com.dravanix.model.ISecuForm;
import com.dravanix.notification.domain.notification.application.NotifyAboutSecuFormCreatorRecipientNotNotifiedService;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;

import java.util.Collection;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@Log4j2
@RequiredArgsConstructor
class TellSecuFormCreatorAboutRecipientsNotNotified {

	private final FindUserByUuid findUserByUuid;
	private final FindUserByEmail findUserByEmail;
	private final NotifyAboutSecuFormCreatorRecipientNotNotifiedService notifyCreatorService;

	void tellCreatorIfSenderCannotChangeRecipients(ISecuForm secuForm, Collection<String> recipientAddresses, String fallbackLanguage) {
		try {
			tellCreator(secuForm, recipientAddresses, fallbackLanguage);
		} catch (RuntimeException e) {
			log.warn("Could not tell the creator of SecuForm [{}] that recipients were not notified", secuForm == null ? null : secuForm.getUuid(), e);
		}
	}

	private void tellCreator(ISecuForm secuForm, Collection<String> recipientAddresses, String fallbackLanguage) {
		// Nothing is sent when there is no form or when its sender holds a recipient-editing role.
		if (secuForm == null || SecuFormRecipientEditors.canChangeRecipients(secuForm.getSender()))
			return;
		var creator = findCreatorWhoCanChangeRecipients(secuForm)
				.filter(user -> findUserByEmail.sendsEmails(user.getAddress()));
		if (creator.isEmpty()) {
			log.info("SecuForm [{}] submits as a sender who cannot change its recipients, and its creator cannot be told either", secuForm.getUuid());
			return;
		}
		// The creator's own language is used unless it is blank, in which case the caller's
		// fallback, the delivery language, is used.
		notifyCreatorService.notifyAboutRecipientsNotNotified(creator.get().getAddress(), StringUtils.defaultIfBlank(creator.get().getLanguage(), fallbackLanguage), recipientAddresses, secuForm.getUuid(), secuForm.getName());
	}

	private Optional<IUserRepository.UserNotificationView> findCreatorWhoCanChangeRecipients(ISecuForm secuForm) {
		String createdByUuid = secuForm.getCreatedBy();
		// A blank creator UUID, or a creator who is disabled or lacks every listed role, yields
		// empty without loading the notification view.
		if (StringUtils.isBlank(createdByUuid) || !findUserByUuid.isEnabledAndHasAnyRoleByUuid(createdByUuid, SecuFormRecipientEditors.ROLES))
			return Optional.empty();
		return findUserByUuid.findNotificationViewByUuid(createdByUuid);
	}

}
