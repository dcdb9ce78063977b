/*
 * Persistent, Envers-audited and second-level-cached entity holding one form's settings: naming
 * and URL path, styling, disclaimer, delivery texts, footer links, and associations to recipients,
 * process pages, translations, custom fields, owners, sender and shares. The two-argument
 * constructor derives the URL path from the name, and the two predicate methods answer whether an
 * address or mail subject belongs to this form. isValidRecipient walks both the fixed recipient
 * set and the recipients nested inside recipient-type custom fields, so both eagerly fetched
 * collections feed one check. Lombok equality covers every field except the share set.
 */
package com.dravanix.server.model;

import static jakarta.persistence.CascadeType.ALL;
import static jakarta.persistence.CascadeType.PERSIST;
import static jakarta.persistence.CascadeType.REMOVE;
import static jakarta.persistence.FetchType.LAZY;
import static org.hibernate.annotations.CacheConcurrencyStrategy.READ_WRITE;

import com.dravanix.domain.commons.infrastructure.InstantToEpochMilliConverter;
import com.dravanix.model.IEntity;
import com.dravanix.model.ISecuForm;
import com.dravanix.model.ISecuFormCustomField;
import com.dravanix.model.ISecuFormProcessPage;
import com.dravanix.model.ISecuFormRecipient;
import com.dravanix.model.ISecuFormSelectValue;
import com.dravanix.model.ISecuFormTranslation;
import com.dravanix.model.IUser;
import com.dravanix.server.model.customfield.CustomFieldRecipients;
import com.dravanix.server.model.customfield.CustomFieldSelection;
import com.dravanix.server.model.customfield.SecuFormCustomField;
import com.dravanix.server.rest.UrlUtil;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;

import java.io.Serializable;
import java.time.Instant;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Nationalized;
import org.hibernate.annotations.NaturalIdCache;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;

@Entity
@Audited
@Cacheable
@Cache(usage = READ_WRITE)
@NaturalIdCache
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor
public class SecuForm extends BaseEntity implements Serializable, ISecuForm {

	public static final String SIMPLE_CLASS_NAME = "SecuForm";

	// Localized subjects accepted for SecuForm delivery mails
	private static final Set<String> VALID_SUBJECTS =
			Set.of("SecuForm Zustellung", "SecuForm Delivery", "Livraison SecuForm", "Przesyłka SecuForm", "Envío SecuForm", "Zásilka SecuForm", "Pošiljka SecuForm");

	@Setter
	@Getter
	private String name;

	@Setter
	@Getter
	private String createdBy;

	@Setter
	@Getter
	private Long createdDate;

	/**
	 * Stored as epoch milliseconds through the converter, so the column has the same numeric form
	 * as the raw Long in createdDate.
	 */
	@Setter
	@Getter
	@Convert(converter = InstantToEpochMilliConverter.class) private Instant lastActivationDate;

	@Setter
	@Getter
	private int securityLevel = 0;

	@Setter
	@Getter
	private String defaultLanguage = "de";

	/**
	 * Only the two-argument constructor derives this from the name; setName leaves it unchanged,
	 * so a rename that should move the URL must set both.
	 */
	@Setter
	@Getter
	private String trailingPath;

	/**
	 * No cascade is declared, so the StaticFile must be persisted on its own; orphanRemoval
	 * deletes the previous file when it is replaced or cleared.
	 */
	@Setter
	@Getter
	@OneToOne(targetEntity = StaticFile.class, fetch = FetchType.EAGER, orphanRemoval = true)
	@NotAudited
	private StaticFile backgroundFile;

	@Setter
	@Getter
	private boolean useDarkTheme = false;

	@Setter
	@Getter
	private boolean hasCaptcha = false;

	@Setter
	@Getter
	private boolean showFullUsername = false;

	@Setter
	@Getter
	private boolean showEmail = true;

	@Setter
	@Getter
	private boolean isActive = false;

	@Setter
	@Getter
	private boolean deliveryProcessed = false;

	@Setter
	@Getter
	private boolean isSubmitBoxTemplate = false;

	@Setter
	@Getter
	private boolean onlyAuthenticatedSender = false;

	@Setter
	@Getter
	private boolean showCompanyLogo = false;

	@Getter
	@Setter
	private String textColor;

	@Getter
	@Setter
	private String buttonColor;

	@Getter
	@Setter
	private String buttonDisplay;

	@Setter
	@Getter
	private int transparency;


	@Setter
	@Getter
	private boolean hasDisclaimer = false;

	@Column(length = 16777215)
	@Setter
	@Getter
	@NotAudited
	private String disclaimerHtml;

	@Column(length = 16777215)
	@Setter
	@Getter
	private String disclaimerMarkdown;

	/**
	 * Loaded lazily, in batches of up to ten collections per query; persist and remove cascade
	 * from the form, and images dropped from the set are deleted.
	 */
	@Setter
	@Getter
	@OneToMany(targetEntity = StaticFile.class, fetch = FetchType.LAZY, orphanRemoval = true, cascade = {REMOVE, PERSIST})
	@NotAudited
	@BatchSize(size = 10)
	private Set<StaticFile> disclaimerImages = new HashSet<>();

	@Column(length = 16777215)
	@Setter
	@Getter
	@NotAudited
	private String submitterNotificationMessage;

	@Column(length = 16777215)
	@Setter
	@Getter
	@NotAudited
	private String description;

	@Setter
	@Getter
	@Column(length = 16777215)
	@NotAudited
	private String secuFormDeliveredTitle;

	/**
	 * Nationalized maps the column to a national character type so the message keeps its full
	 * Unicode text.
	 */
	@Setter
	@Getter
	@Nationalized
	@Column(length = 16777215)
	@NotAudited
	private String secuFormDeliveredMessage;

	@Setter
	@Getter
	private String secuFormDeliveredRedirectionUrl;


	@Setter
	@Getter
	private boolean processUse = false;

	@Setter
	@Getter
	private boolean hasFooter = false;


	@Setter
	@Getter
	private boolean hasSupportFooter = false;

	@Setter
	@Getter
	private String supportFooterLink;

	@Setter
	@Getter
	private boolean hasImpressumFooter = false;

	@Setter
	@Getter
	private String impressumFooterLink;

	@Setter
	@Getter
	private boolean hasPrivacyFooter = false;

	@Setter
	@Getter
	private String privacyFooterLink;


	/**
	 * Fetched eagerly with separate selects batched by twenty; only persist cascades, while
	 * recipients removed from the set are deleted as orphans.
	 */
	@Getter
	@Setter
	@OneToMany(targetEntity = SecuFormRecipient.class, fetch = FetchType.EAGER, orphanRemoval = true, cascade = PERSIST)
	@Fetch(FetchMode.SELECT)
	@BatchSize(size = 20)
	private Set<ISecuFormRecipient> secuFormRecipients = new HashSet<>();

	@Getter
	@Setter
	@OneToMany(targetEntity = SecuFormProcessPage.class, fetch = FetchType.EAGER, orphanRemoval = true, cascade = PERSIST)
	@NotAudited
	@BatchSize(size = 15)
	private Set<ISecuFormProcessPage> processPages = new HashSet<>();

	@Getter
	@Setter
	@OneToMany(targetEntity = SecuFormTranslation.class, fetch = FetchType.EAGER, orphanRemoval = true, cascade = PERSIST)
	@NotAudited
	@BatchSize(size = 10)
	private Set<ISecuFormTranslation> translations = new HashSet<>();

	/**
	 * Unlike the other child sets, every operation cascades here, including merge and remove.
	 */
	@Getter
	@Setter
	@OneToMany(targetEntity = SecuFormCustomField.class, fetch = FetchType.EAGER, orphanRemoval = true, cascade = ALL)
	@Fetch(FetchMode.SELECT)
	@BatchSize(size = 20)
	private Set<ISecuFormCustomField> customFields = new HashSet<>();

	/**
	 * Starts as null rather than an empty set, so callers must check for null before iterating a
	 * form built in code.
	 */
	@Setter
	@Getter
	@OneToMany(targetEntity = User.class, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@NotAudited
	@BatchSize(size = 5)
	private Set<IUser> owners = null;

	@Setter
	@Getter
	@OneToOne(targetEntity = User.class, fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private IUser sender = null;

	/**
	 * The share side owns the foreign key through its secuForm field; excluded from equality so
	 * equals and hashCode never touch this lazy set.
	 */
	@Getter
	@Setter
	@EqualsAndHashCode.Exclude
	@OneToMany(targetEntity = SecuFormShare.class, mappedBy = "secuForm", fetch = LAZY, cascade = PERSIST)
	@NotAudited
	@BatchSize(size = 25)
	private Set<ISecuFormShare> secuFormShares = new HashSet<ISecuFormShare>();


	/**
	 * Example: with the name "Tax Return" the name is stored as given and trailingPath holds
	 * whatever UrlUtil.convertToValidURLPart returns for it.
	 */
	public SecuForm(String secuFormName, IUser sender) {
		this.name = secuFormName;
		this.trailingPath = UrlUtil.convertToValidURLPart(secuFormName);
		this.sender = sender;
	}


	/**
	 * Always returns this entity class, whatever the runtime proxy type.
	 */
	public Class<? extends IEntity> getType() {
		return SecuForm.class;
	}


	/**
	 * Short-circuits: the custom-field walk runs only when no fixed recipient matches.
	 */
	@Override
	public boolean isValidRecipient(String emailAddress) {
		return anyRecipientMatchesEmailAddress(secuFormRecipients.stream(), emailAddress)
				|| anyOptionalRecipientMatchesEmailAddress(emailAddress);
	}

	private boolean anyRecipientMatchesEmailAddress(Stream<ISecuFormRecipient> secuFormRecipientStream, String emailAddress) {
		return secuFormRecipientStream
				.map(ISecuFormRecipient::getUser)
				.filter(Objects::nonNull)
				.map(IUser::getEmail)
				.anyMatch(recipientEmail -> recipientEmail.equalsIgnoreCase(emailAddress));
	}

	/**
	 * Keeps custom fields whose getType is exactly CustomFieldRecipients, flattens each field's
	 * select values and then each value's recipients into one stream, and hands it to the shared
	 * email matcher.
	 */
	private boolean anyOptionalRecipientMatchesEmailAddress(String emailAddress) {
		return anyRecipientMatchesEmailAddress(customFields.stream()
						.filter(field -> field.getType().equals(CustomFieldRecipients.class))
						.map(CustomFieldRecipients.class::cast)
						.map(CustomFieldSelection::getSelectValues)
						.flatMap(Collection::stream)
						.map(ISecuFormSelectValue::getSecuFormRecipients)
						.flatMap(Collection::stream),
				emailAddress);
	}

	/**
	 * Exact, case-sensitive comparison: "SecuForm Delivery" passes, "SecuForm delivery" fails. A
	 * null subject yields false, since Set.of never holds null.
	 */
	@Override
	public boolean isValidSubject(String subject) {
		return VALID_SUBJECTS.stream()
				.anyMatch(Predicate.isEqual(subject));
	}
}
