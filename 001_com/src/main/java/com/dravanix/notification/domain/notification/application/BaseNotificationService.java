/*
 * Shared base for notification services: it turns Either-wrapped template data into rendered
 * content and queues it for a recipient under the subclass's notification type. Subclasses build
 * template data through a TemplateHolder, which resolves localized messages for one locale under
 * the key prefix derived from getNotificationType. They then call one of the
 * queueNotificationForSending variants. Every variant renders first, so a failed Either throws
 * ValidationErrorsException before anything is queued. All collaborators come from one
 * NotificationTemplating bundle at construction and are shared by the service and its holders.
 */
package com.dravanix.notification.domain.notification.application;

import static com.dravanix.domain.commons.model.Result.fail;
import static com.dravanix.domain.commons.model.Result.getFailure;
import static com.dravanix.domain.commons.model.Result.getSuccess;
import static com.dravanix.domain.commons.model.Result.hasFailed;
import static com.dravanix.domain.commons.model.Result.success;

import com.dravanix.domain.commons.application.ValidationErrorsException;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.notification.domain.notification.infrastructure.QueueNotificationForSending;
import com.dravanix.notification.domain.notification.model.NotificationType;
import com.dravanix.notification.domain.template.application.CreateTemplateDataWithDefaultSections;
import com.dravanix.notification.domain.template.infrastructure.ConfigManagerAdapter;
import com.dravanix.notification.domain.template.infrastructure.RenderTemplate;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessageKey;
import com.dravanix.notification.domain.template.infrastructure.TemplateMessages;
import com.dravanix.notification.domain.template.model.DetailsMap;
import com.dravanix.notification.domain.template.model.HttpReference;
import com.dravanix.notification.domain.template.model.InfoSectionDataType;
import com.dravanix.notification.domain.template.model.TemplateButtonData;
import com.dravanix.notification.domain.template.model.TemplateData;
import com.dravanix.notification.domain.template.model.TemplateLayoutTypeData;
import com.dravanix.notification.domain.template.model.TextField;
import com.dravanix.notification.domain.template.model.UrlReference;
import com.dravanix.server.model.User;
import com.dravanix.util.FileUtil;

import io.vavr.control.Either;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class BaseNotificationService {

	protected static final String REQUEST_PASSWORD_RESET_PATH = "/request-reset-password";

	protected static final String UNLOCK_ACCOUNT_PATH = "/unlock-account";

	/**
	 * All five collaborators are read once from the bundle; TemplateHolder, as an inner class,
	 * uses these same instances.
	 */
	protected final QueueNotificationForSending queueNotificationForSending;
	protected final RenderTemplate renderTemplate;
	protected final CreateTemplateDataWithDefaultSections createTemplateDataWithDefaultSections;
	protected final TemplateMessages templateMessages;
	protected final ConfigManagerAdapter configManagerAdapter;

	protected BaseNotificationService(NotificationTemplating notificationTemplating) {
		this.queueNotificationForSending = notificationTemplating.queueNotificationForSending();
		this.renderTemplate = notificationTemplating.renderTemplate();
		this.createTemplateDataWithDefaultSections = notificationTemplating.createTemplateDataWithDefaultSections();
		this.templateMessages = notificationTemplating.templateMessages();
		this.configManagerAdapter = notificationTemplating.configManagerAdapter();
	}

	/**
	 * Derives the message-key prefix by upper-casing the type string and looking up the
	 * TemplateMessageKey constant of that name, so a type "newdelivery" would map to NEWDELIVERY;
	 * a type without a matching constant makes valueOf throw IllegalArgumentException.
	 */
	protected TemplateMessageKey getI18nPrefix() {
		return TemplateMessageKey.valueOf(getNotificationType().getType().toUpperCase(Locale.ENGLISH));
	}

	/**
	 * Selects both the message-key prefix and the type passed to the queue with every
	 * notification.
	 */
	protected abstract NotificationType getNotificationType();

	/**
	 * A null language falls back to the configured default locale.
	 */
	@NotNull
	protected TemplateHolder getTemplateHolder(String language) {
		return new TemplateHolder(language);
	}

	/**
	 * Each overload below renders the template data first and passes the content on with the
	 * notification type. They differ only in what else reaches the queue: mail headers, BCC
	 * addresses, an impersonated sender, or the daemon path.
	 */
	protected void queueNotificationForSending(Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateData, String recipientAddress, String subject, Map<String, String> mailHeaders) {
		queueNotificationForSending.queueNotificationForSending(getNotificationType(), renderPossibleTemplateData(possibleTemplateData), recipientAddress, subject, mailHeaders);
	}

	protected void queueNotificationForSending(Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateData, String recipientAddress, String subject) {
		queueNotificationForSending.queueNotificationForSending(getNotificationType(), renderPossibleTemplateData(possibleTemplateData), recipientAddress, subject);
	}

	protected void queueNotificationForSending(Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateData, String recipientAddress, Set<String> bccRecipientAddresses, String subject) {
		queueNotificationForSending.queueNotificationForSending(getNotificationType(), renderPossibleTemplateData(possibleTemplateData), recipientAddress, bccRecipientAddresses, subject);
	}

	protected void queueNotificationForSendingWithSpoofing(Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateData, String recipientAddress, String subject, Map<String, String> mailHeaders, User impersonatedUser) {
		queueNotificationForSending.queueNotificationForSendingWithSpoofing(getNotificationType(), renderPossibleTemplateData(possibleTemplateData), recipientAddress, subject, mailHeaders, impersonatedUser);
	}

	protected void queueNotificationForSendingDaemon(Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateData, String recipientAddress, String subject) {
		queueNotificationForSending.queueNotificationForSendingDaemon(getNotificationType(), renderPossibleTemplateData(possibleTemplateData), recipientAddress, subject);
	}

	/**
	 * Sends the content as given, skipping template rendering and its validation.
	 */
	protected void queueBareNotificationForSending(String recipientAddress, String subject, String content) {
		queueNotificationForSending.queueNotificationForSending(getNotificationType(), content, recipientAddress, subject);
	}

	/**
	 * Turns a failed Either into an exception carrying its validation errors, so callers get
	 * rendered content or an exception, never a silent skip.
	 */
	protected String renderPossibleTemplateData(Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateData) {
		if (Result.hasFailed(possibleTemplateData)) {
			throw new ValidationErrorsException(
					"Could not create Template Data!",
					Set.of(getFailure(possibleTemplateData)));
		}
		return renderTemplate.renderTemplate(getSuccess(possibleTemplateData));
	}

	/**
	 * Non-static inner class: each holder is tied to its enclosing service, so lookups combine the
	 * holder's fixed locale with that service's i18n prefix and collaborators.
	 */
	@SuppressWarnings("unused")
	protected class TemplateHolder {

		private final Locale language;

		public TemplateHolder(@Nullable String language) {
			// The tag is parsed with Locale.forLanguageTag, so "de" gives German; null uses the
			// configured default locale.
			this.language = language != null ? Locale.forLanguageTag(language) : configManagerAdapter.getDefaultLanguage();
		}

		public TemplateHolder() {
			this(null);
		}

		public String bytesToString(long size) {
			return FileUtil.bytesToString(size, language);
		}

		/**
		 * The general* methods resolve keys under GENERAL_PREFIX, shared by all notification
		 * types, instead of the type's own prefix.
		 */
		public TextField generalMainBodyDetailsMapDate(Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.MAIN_BODY_DETAILSMAP_DATE, objects);
		}

		public TextField generalMainBodyDetailsMapDeliveryUuid(Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.MAIN_BODY_DETAILSMAP_DELIVERY_UUID, objects);
		}

		public TextField generalMainBodyDetailsMapFiles(Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.MAIN_BODY_DETAILSMAP_FILES, objects);
		}

		public TextField generalMainBodyDetailsMapSubmitTicketUuid(Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.MAIN_BODY_DETAILSMAP_SUBMITTICKET_UUID, objects);
		}

		public TextField generalMainBodyEncrypted(Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.MAIN_BODY_ENCRYPTED, objects);
		}

		public TextField generalTextField(TemplateMessageKey textProperty, Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, textProperty, objects);
		}

		/**
		 * Chooses a pattern by language code only, so "de-AT" and "de" share "dd.MM.yyyy HH:mm";
		 * languages not listed get "yyyy-MM-dd HH:mm".
		 */
		private static String patternFor(Locale language) {

			return switch (language.getLanguage()) {
				case "de", "cs" -> "dd.MM.yyyy HH:mm";
				case "fr", "es" -> "dd/MM/yyyy HH:mm";
				case "en" -> "MM/dd/yyyy hh:mm a";
				case "pl" -> "dd.MM.yyyy HH:mm";
				case "hr" -> "dd. MM. yyyy. HH:mm";
				default -> "yyyy-MM-dd HH:mm";
			};
		}

		/**
		 * Reads the timestamp as epoch milliseconds in the server's default time zone; for
		 * example, 0 with English and a UTC zone gives "01/01/1970 12:00 AM".
		 */
		public String formatDateTime(long timeStamp) {
			Locale language = getLanguage();
			return Instant.ofEpochMilli(timeStamp)
					.atZone(ZoneId.systemDefault())
					.format(DateTimeFormatter.ofPattern(patternFor(language)).withLocale(language));
		}

		/**
		 * The formatted date is the single argument of the GENERAL_PREFIX expiration message.
		 */
		public TextField getExpirationMessage(long timeStamp) {
			return templateMessages.getMessage(language, TemplateMessageKey.GENERAL_PREFIX, TemplateMessageKey.INFO_DELIVERY_EXPIRATION, formatDateTime(timeStamp));
		}

		/**
		 * Builds the key from the enum key's value, a dot and the lower-cased value, so a role
		 * "OWNER" is looked up under the DATAROOM_ACCESS_ROLE value followed by ".owner".
		 * Locale.ENGLISH keeps the lower-casing stable under default locales such as Turkish.
		 */
		public String getLocalizedEnumMessage(TemplateMessageKey enumType, String enumValue) {
			String key = "%s.%s".formatted(enumType.getValue(), enumValue.toLowerCase(Locale.ENGLISH));
			return templateMessages.getRawMessage(language, TemplateMessageKey.GENERAL_PREFIX.getValue(), key);
		}

		public TextField mainBody(Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix(), TemplateMessageKey.MAIN_BODY, objects);
		}

		public TextField mainBody(TemplateMessageKey mainBody, Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix(), mainBody, objects);
		}

		/**
		 * Always uses the NEWDELIVERY prefix, whatever this service's notification type is.
		 */
		public TextField mainBodyEncrypted(Object... objects) {
			return templateMessages.getMessage(language, TemplateMessageKey.NEWDELIVERY, TemplateMessageKey.MAIN_BODY_ENCRYPTED, objects);
		}

		/**
		 * Callers must check the link first, because a failed link throws IllegalStateException.
		 * The success value is cast to UrlReference, so the link must be of that kind; the label
		 * comes from the type's own prefix.
		 */
		public TemplateButtonData mainButton(Either<ArgumentRelatedValidationErrors, HttpReference> link, TemplateMessageKey buttonLabel) {
			if (hasFailed(link)) {
				throw new IllegalStateException("The button data has failed, which should have been checked earlier");
			}
			return TemplateButtonData.from(
					(UrlReference) getSuccess(link),
					templateMessages.getMessage(language, getI18nPrefix(), buttonLabel));
		}

		/**
		 * Uses the type's MAIN_BUTTON label.
		 */
		public TemplateButtonData mainButton(Either<ArgumentRelatedValidationErrors, HttpReference> link) {
			return mainButton(link, TemplateMessageKey.MAIN_BUTTON);
		}


		public TextField mainQuoteLabel(Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix(), TemplateMessageKey.MAIN_QUOTE_LABEL, objects);
		}

		/**
		 * Produces a one-entry map pairing the localized subject label with the checksum as plain
		 * text.
		 */
		public DetailsMap mainSubject(String checksum, Object... objects) {
			TreeMap<TextField, TextField> details = new TreeMap<>();
			details.put(templateMessages.getMessage(language, getI18nPrefix(), TemplateMessageKey.MAIN_SUBJECT, objects), TextField.fromPlainText(checksum));
			return DetailsMap.from(details);
		}

		public TextField mainTitle(Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix(), TemplateMessageKey.MAIN_TITLE, objects);
		}

		public TextField mainTitle(TemplateMessageKey templateMessageKey, Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix(), templateMessageKey, objects);
		}

		/**
		 * Defaults the info section to FILE_TRANSFER.
		 */
		public Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateDataAlreadyChecked(
				TextField mainTitleText,
				TemplateLayoutTypeData mainBody) {
			return possibleTemplateDataAlreadyChecked(mainTitleText, mainBody, InfoSectionDataType.FILE_TRANSFER);
		}

		public Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>> possibleTemplateDataAlreadyChecked(
				TextField mainTitleText,
				TemplateLayoutTypeData mainBody,
				InfoSectionDataType infoSectionType) {

			// Adds the default sections for this locale, tagged with utmContent, which is the
			// notification type string unless a subclass of the holder overrides it.
			Either<ArgumentRelatedValidationErrors, TemplateData<TemplateLayoutTypeData>>
					templateDataOrError =
					createTemplateDataWithDefaultSections.createTemplateDataWithDefaultSections(
							mainTitleText,
							mainBody,
							language,
							utmContent(),
							infoSectionType);
			// Failure and success are passed through unchanged.
			if (hasFailed(templateDataOrError)) {
				return fail(getFailure(templateDataOrError));
			}
			return success(getSuccess(templateDataOrError));
		}

		/**
		 * Wraps the type's SUBJECT message in the configured subject prefix; subject returns the
		 * same text without it.
		 */
		public String prefixedSubject(Object... objects) {
			return configManagerAdapter.createPrefixedSubject(subject(objects));
		}

		public String subject(Object... objects) {
			return templateMessages.getRawMessage(language, getI18nPrefix(), TemplateMessageKey.SUBJECT, objects);
		}

		public String prefixedSubject(TemplateMessageKey keySuffix, Object... objects) {
			return configManagerAdapter.createPrefixedSubject(subject(keySuffix, objects));
		}

		public String subject(TemplateMessageKey keySuffix, Object... objects) {
			return templateMessages.getRawMessage(language, getI18nPrefix(), keySuffix, objects);
		}

		/**
		 * message and messageTextField take a plain string key under the type's prefix, for keys
		 * without a TemplateMessageKey constant. message returns the raw string and
		 * messageTextField returns a TextField.
		 */
		public String message(String key, Object... objects) {
			return templateMessages.getRawMessage(language, getI18nPrefix().getValue(), key, objects);
		}

		public TextField messageTextField(String key, Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix().getValue(), key, objects);
		}

		public TextField textField(TemplateMessageKey textProperty, Object... objects) {
			return templateMessages.getMessage(language, getI18nPrefix(), textProperty, objects);
		}

		public Locale getLanguage() {
			return language;
		}

		/**
		 * Marks the default sections with the notification type string.
		 */
		protected String utmContent() {
			return getNotificationType().getType();
		}
	}
}
