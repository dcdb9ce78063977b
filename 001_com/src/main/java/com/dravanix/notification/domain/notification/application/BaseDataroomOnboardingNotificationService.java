/*
 * Builds and queues the mail that tells a user they were added to a dataroom with an access role,
 * linking to a signup page tied to a process ticket. notifyAboutOnboarding localizes the role in
 * the onboarding user's language. createTemplateData then looks up the ticket, builds the link and
 * fills the title, body, button and expiry note. The result goes to the base class, which renders
 * and queues it or throws if building failed. Subclasses supply the notification type that selects
 * the message keys.
 */
package com.dravanix.notification.domain.notification.application;

import static com.dravanix.domain.commons.model.Result.fail;
import static com.dravanix.domain.commons.model.Result.getFailure;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.domain.commons.model.ValidationErrorCode;
import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.util.LinkUtil;

import io.vavr.control.Either;

import java.util.Map;

abstract class BaseDataroomOnboardingNotificationService extends BaseNotificationService {

	/**
	 * Used only to resolve the process ticket whose UUID goes into the signup link and whose
	 * expiry fills the info section.
	 */
	private final IProcessManager processManager;

	protected BaseDataroomOnboardingNotificationService(
			NotificationTemplating notificationTemplating,
			IProcessManager processManager) {
		super(notificationTemplating);
		this.processManager = processManager;
	}

	public void notifyAboutOnboarding(
			String dataroomName,
			IUser onboardingUser,
			IUserRepository.UserNotificationView assigningUser,
			String accessRole,
			String processTicketUuid) {
		TemplateHolder templateText = getTemplateHolder(onboardingUser.getLanguage());
		// The same localized role feeds both the title and the subject.
		String localizedAccessRole = templateText.getLocalizedEnumMessage(TemplateMessageKey.DATAROOM_ACCESS_ROLE, accessRole);
		Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> templateDataOrErrors =
				createTemplateData(
						templateText,
						dataroomName,
						onboardingUser,
						assigningUser,
						localizedAccessRole,
						processTicketUuid);
		// A failed template (missing ticket or failed link) makes this throw
		// ValidationErrorsException, so nothing is queued; the subject is still resolved first
		// because arguments are evaluated before the call.
		queueNotificationForSending(
				templateDataOrErrors,
				onboardingUser.getAddress(),
				templateText.prefixedSubject(dataroomName, localizedAccessRole));
	}

	Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
			TemplateHolder templateText,
			String dataroomName,
			IUser onboardingUser,
			IUserRepository.UserNotificationView assigningUser,
			String localizedAccessRole,
			String processTicketUuid) {

		TextField mainTitleText = templateText.mainTitle(
						assigningUser.displayLabel(),
						localizedAccessRole,
						dataroomName);

		// A null ticket ends the build with a DOES_NOT_EXIST failure before any of its fields are
		// read below.
		IProcessTicket processTicket = processManager.findProcessTicketByUuidWithPageList(processTicketUuid);
		if (processTicket == null) {
			return fail(ArgumentRelatedValidationErrors.from(
					ProcessTicketLinkArgumentNameCode.TICKET_DOESNT_EXIST,
					ValidationErrorCode.DOES_NOT_EXIST));
		}

		String ticketLink = "/dataroom-signup";
		Either<ArgumentRelatedValidationErrors, HttpReference> dataroomOnboardingLinkOrErrors =
				configManagerAdapter.createRelativeLink(
						LinkUtil.buildUriWithParameters(
								ticketLink,
								Map.of("processTicket", processTicket.getUuid())));
		// Returning here keeps mainButton from throwing IllegalStateException on a failed link
		// further down.
		if (Result.hasFailed(dataroomOnboardingLinkOrErrors)) {
			return fail(getFailure(dataroomOnboardingLinkOrErrors));
		}

		TextField bodyText =
				templateText.mainBody(
						onboardingUser.getEmail(),
						assigningUser.username(),
						configManagerAdapter.getTemplateConfigData().getBaseUrl().getUri());

		long expirationTimeStamp = processTicket.getExpirationTimestamp();
		// A positive timestamp yields the localized expiry date; 0 or less gives a single-space
		// text field instead.
		TextField infoSectionText = expirationTimeStamp > 0
				? templateText.getExpirationMessage(expirationTimeStamp)
				: TextField.from(" ");

		return templateText.possibleTemplateDataAlreadyChecked(
				mainTitleText,
				MailtextButtonTypeData.from(
						bodyText,
						templateText.mainButton(dataroomOnboardingLinkOrErrors),
						infoSectionText),
				InfoSectionDataType.DATAROOM);
	}
}
