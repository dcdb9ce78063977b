/*
 * Builds and queues branded notification mails for a user whom the login account verification has
 * disabled or temporarily locked. Each public method loads the template holder for the user's
 * language and builds the subject. It then calls a package-visible create method to assemble the
 * body. The resulting Either of validation errors or template data goes to the inherited
 * queueNotificationForSending with the user's address. The locked path picks one of three bodies,
 * depending on whether a password reset can lift the lock and whether the lock expires. It adds a
 * reset-password button only when a reset is possible.
 */
package com.dravanix.notification.domain.notification.application;

import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.MailtextButtonTypeData;
import com.dravanix.notification.domain.template.model.MailtextTypeData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.server.manager.user.TemporaryLock;

import io.vavr.control.Either;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Send notification mails to users which have been disabled or locked by the login account verification
 */
public class NotifyUserAboutDisabledUserByLoginAccountVerificationService extends BaseNotificationService {
	/**
	 * Lombok generates a protected getter for this constant, and the same type applies to both the
	 * disabled and the locked mail.
	 */
	@Getter(AccessLevel.PROTECTED)
	private final NotificationType notificationType = NotificationType.NOTIFY_LOGIN_ACCOUNT_VERIFICATION_EMAIL_USER_DISABLED;


	public NotifyUserAboutDisabledUserByLoginAccountVerificationService(
			NotificationTemplating notificationTemplating)
    {
		super(notificationTemplating);

    }

	/**
	 * Notify the given user about disabled single user
	 * @param disabledUser User which has been disabled
	 * @param maxSolveAttempts Max attempts for a user to solve the verification
	 */
	public void notifyUserAboutDisabledUser(IUser disabledUser, int maxSolveAttempts)
    {
        // The texts are resolved in the user's language, and the subject uses the holder's default
        // subject key, while the locked path passes SUBJECT_LOCKED instead.
        var templateHolder = getTemplateHolder(disabledUser.getLanguage());

        final var subjectDisabled = templateHolder.prefixedSubject();

        queueNotificationForSending(
                createTemplateData(templateHolder, maxSolveAttempts),
                disabledUser.getAddress(),
                subjectDisabled);
    }

	/**
	 * Builds a button-less branded body from the default main body key, formatted with
	 * maxSolveAttempts. The body is paired with the default main title.
	 */
	Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createTemplateData(
			TemplateHolder templateHolder, int maxSolveAttempts) {

		// message body from template
		var messageBody = templateHolder.mainBody(maxSolveAttempts);
		MailtextTypeData mailtextData = MailtextTypeData.branded(messageBody);

		return templateHolder.possibleTemplateDataAlreadyChecked(templateHolder.mainTitle(), mailtextData);
	}


	/**
	 * Notify the given user about being locked
	 *
	 * @param lockedUser       User which has been locked
	 * @param maxSolveAttempts Max attempts for a user to solve the verification
	 */
	public void notifyUserAboutLockedUser(IUser lockedUser, int maxSolveAttempts,  TemporaryLock tempLock)
	{
		var templateHolder = getTemplateHolder(lockedUser.getLanguage());
		// The locked mail uses the SUBJECT_LOCKED key rather than the default subject.
		var subjectLocked = templateHolder.prefixedSubject(TemplateMessageKey.SUBJECT_LOCKED);

		queueNotificationForSending(
				createLockedTemplateData(
						templateHolder,
						maxSolveAttempts,
						tempLock),
				lockedUser.getAddress(),
				subjectLocked);
	}

	/**
	 * Entries for the notification mail template
	 *
	 * @param templateHolder Holds loaded templates for the current user language.
	 * @param maxSolveAttempts Maximum number of attempts the user got to solve the verification
	 * @param tempLock TemporaryLock used for displaying in the template
	 * @return Template data
	 */
	Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> createLockedTemplateData(
			TemplateHolder templateHolder, int maxSolveAttempts, TemporaryLock tempLock)
	{
		// Get main title text from template
		TextField mainTitleText = templateHolder.mainTitle(TemplateMessageKey.MAIN_TITLE_LOCKED);

		// If the lock is not liftable by password reset, we can't provide a link on which the user can reset the PW
		if (!tempLock.liftableByPasswordReset())
		{
			// The body still reports maxSolveAttempts and the lock end, which is formatted from
			// lockedUntil as epoch milliseconds. The mail gets no button. lockedUntil must be
			// non-null here, since expires() is not consulted on this branch.
			var messageBody = templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_LOCKED_NO_RESET,
					maxSolveAttempts,
					templateHolder.formatDateTime(tempLock.lockedUntil().toEpochMilli()));

			MailtextTypeData mailtextData = MailtextTypeData.branded(messageBody);

			return templateHolder.possibleTemplateDataAlreadyChecked(mainTitleText, mailtextData);
		}

		// password reset link
		Either<ArgumentRelatedValidationErrors, HttpReference> possibleOkResetPasswordLink = configManagerAdapter.createRelativeLink("/request-reset-password");
		// If the inherited configManagerAdapter cannot build the relative link, its validation
		// errors become the failure result and no body is built.
		if (Result.hasFailed(possibleOkResetPasswordLink))
		{
			return Result.fail(Result.getFailure(possibleOkResetPasswordLink));
		}

		// An expiring lock yields MAIN_BODY_LOCKED with the attempts and the formatted end time. A
		// lock without expiry yields MAIN_BODY_LOCKED_NO_EXPIRY with only the attempts, so
		// lockedUntil is not read.
		final var messageBody = tempLock.expires()

				// If the lock has an expiration, display it in the info text
				? templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_LOCKED, maxSolveAttempts,
				templateHolder.formatDateTime(tempLock.lockedUntil().toEpochMilli()))

				: templateHolder.mainBody(TemplateMessageKey.MAIN_BODY_LOCKED_NO_EXPIRY, maxSolveAttempts);

		// The button receives the whole Either, which is known to hold the link because the
		// failure case has already returned.
		final var mailtextData = MailtextButtonTypeData.branded(
				messageBody,
				templateHolder.mainButton(possibleOkResetPasswordLink, TemplateMessageKey.MAIN_BUTTON_LOCKED));

		return templateHolder.possibleTemplateDataAlreadyChecked(mainTitleText, mailtextData);
	}

}
