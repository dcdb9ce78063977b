/*
 * Tells a user they were granted access to a dataroom, naming who granted it and the role. notify
 * resolves both users by UUID and stops after a warning if either is missing. Otherwise it
 * localizes the role in the recipient's language and queues a mail whose title, subject and body
 * come from the subclass's message keys, with a button linking to the dataroom page.
 * createTemplateData only assembles the content; rendering and queueing stay with the base class.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.persistence.user.IUserRepository;

import io.vavr.control.Either;

import java.util.Optional;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

@Log4j2
abstract class BaseNotifyAboutDataroomAccessReceivedService extends BaseNotificationService {

	/**
	 * Resolves both the assigning user and the recipient to notification views.
	 */
	protected final FindUserByUuid findUserByUuid;

	protected BaseNotifyAboutDataroomAccessReceivedService(
			NotificationTemplating notificationTemplating,
			FindUserByUuid findUserByUuid) {
		super(notificationTemplating);
		this.findUserByUuid = findUserByUuid;
	}

	protected void notify(
			UUID assignedBySecutransferUserId, UUID toSecutransferUserId, String dataroomName, UUID dataroomId, String accessRoleName) {

		Optional<IUserRepository.UserNotificationView> assignedByUserOpt = findUserByUuid.findNotificationViewByUuid(assignedBySecutransferUserId.toString());
		Optional<IUserRepository.UserNotificationView> toUserOpt = findUserByUuid.findNotificationViewByUuid(toSecutransferUserId.toString());

		// A missing user ends the call without throwing, so nothing is queued and the caller
		// continues normally.
		if (assignedByUserOpt.isEmpty() || toUserOpt.isEmpty()) {
			// One of the users could not be resolved; skip the notification with a warning.
			log.warn(
					"Skipping dataroom access-received mail for dataroom [{}]: user missing "
							+ "(assignedBy [{}] resolved={}, recipient [{}] resolved={})",
					dataroomId, assignedBySecutransferUserId, assignedByUserOpt.isPresent(),
					toSecutransferUserId, toUserOpt.isPresent());
			return;
		}

		IUserRepository.UserNotificationView assignedByUser = assignedByUserOpt.get();
		IUserRepository.UserNotificationView toUser = toUserOpt.get();

		// The recipient's language drives every localized string, including the role name.
		TemplateHolder templateText = getTemplateHolder(toUser.getLanguage());
		String localizedAccessRole = templateText.getLocalizedEnumMessage(TemplateMessageKey.DATAROOM_ACCESS_ROLE, accessRoleName);

		// Subject placeholders receive assigner label, dataroom name and role in that order, the
		// same order as the title.
		queueNotificationForSending(
				createTemplateData(assignedByUser, toUser, dataroomName, dataroomId, localizedAccessRole, templateText),
				toUser.getAddress(),
				templateText.prefixedSubject(assignedByUser.displayLabel(), dataroomName, localizedAccessRole));
	}

	Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
			IUserRepository.UserNotificationView assignedByUser, IUserRepository.UserNotificationView toUser, String dataroomName, UUID dataroomId, String localizedAccessRole,
			TemplateHolder templateText) {

		TextField mainTitleText = templateText.mainTitle(
						assignedByUser.displayLabel(),
						dataroomName,
						localizedAccessRole);

		// If creating the relative link fails, mainButton throws IllegalStateException, so that
		// failure surfaces as an exception rather than a failed Either.
		TemplateButtonData mainButton =
				templateText.mainButton(
						configManagerAdapter.createRelativeLink("/securooms/dataroom/" + dataroomId));

		return templateText.possibleTemplateDataAlreadyChecked(
				mainTitleText,
				MailtextButtonTypeData.from(
						templateText.mainBody(
								toUser.displayLabel(),
								assignedByUser.displayLabel(),
								dataroomName),
						mainButton),
				InfoSectionDataType.DATAROOM);
	}
}
