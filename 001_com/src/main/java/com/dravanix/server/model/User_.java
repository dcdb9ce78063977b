/*
 * Static JPA metamodel for the User entity, giving type-safe handles to its persistent attributes
 * for Criteria queries. Each attribute appears twice: once as a String constant holding its
 * property name and once as a static attribute field typed by owner and value. The persistence
 * provider fills in the attribute fields when it initialises, and until then they are null.
 * Attributes of the superclass come from BasePropertyAwareEntity_.
 */
package com.dravanix.server.model;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SetAttribute;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(User.class)
public abstract class User_ extends BasePropertyAwareEntity_ {

	/**
	 * Each constant equals the Java property name of the matching field in User, for use wherever
	 * an attribute is named by string. Renaming a User field means changing both the constant and
	 * the attribute field below.
	 */
	public static final String PASSWORD_HASH = "passwordHash";
	public static final String SESSION_REVISION = "sessionRevision";
	public static final String ADDRESS = "address";
	public static final String USERNAME = "username";
	public static final String FIRST_NAME = "firstName";
	public static final String LAST_NAME = "lastName";
	public static final String DESCRIPTION = "description";
	public static final String PHONE = "phone";
	public static final String COMPANY = "company";
	public static final String POSITION = "position";
	public static final String LANGUAGE = "language";
	public static final String SIGNATURE = "signature";
	public static final String ENABLED = "enabled";
	public static final String SYSTEM_USER = "systemUser";
	public static final String SUPER_USER = "superUser";
	public static final String IS_LDAP_USER = "isLdapUser";
	public static final String IS_SAML_USER = "isSamlUser";
	public static final String E2E_ENABLED = "e2eEnabled";
	public static final String SEND_EMAILS = "sendEmails";
	public static final String PIP_ENABLED = "pipEnabled";
	public static final String SYSTEM_MANAGED_USER = "systemManagedUser";
	public static final String AUTOMATICALLY_GENERATED = "automaticallyGenerated";
	public static final String TFA_OBLIGATED = "tfaObligated";
	public static final String SECU_PASS_GENERATION_SALT = "secuPassGenerationSalt";
	public static final String LAST_LOGIN = "lastLogin";
	public static final String CURRENT_LOGIN_DATE = "currentLoginDate";
	public static final String CREATED_BY = "createdBy";
	public static final String CREATED_DATE = "createdDate";
	public static final String LAST_ENABLED = "lastEnabled";
	public static final String LOCKED_UNTIL = "lockedUntil";
	public static final String LOCK_REASON = "lockReason";
	public static final String EXTERNAL_ID = "externalId";
	public static final String LAST_CLEANUP_REMINDER_SENT = "lastCleanupReminderSent";
	public static final String FORCE_NEW_PASSWORD_DATE = "forceNewPasswordDate";
	public static final String ASSIGNED_LICENSE_TYPE = "assignedLicenseType";
	public static final String ACCOUNT_TYPE = "accountType";
	public static final String GROUPS = "groups";
	public static final String DEFAULT_SUBMIT_BOX = "defaultSubmitBox";
	public static final String DISCLAIMER_ACCEPTED_DESCRIPTORS = "disclaimerAcceptedDescriptors";
	public static final String PUBLIC_KEY = "publicKey";
	public static final String PUBLIC_KEY_HASH = "publicKeyHash";
	public static final String PUBLIC_KEY_LOCK = "publicKeyLock";
	public static final String PRIVATE_KEY = "privateKey";
	public static final String STATE = "state";

	/**
	 * volatile makes the values the provider writes at initialisation visible to other threads;
	 * code that reads these fields before then gets null.
	 */
	public static volatile EntityType<User> class_;
	/**
	 * Singular attributes cover single-valued properties, and the second type argument is the Java
	 * type of the value, here String.
	 */
	public static volatile SingularAttribute<User, String> passwordHash;
	public static volatile SingularAttribute<User, String> sessionRevision;
	public static volatile SingularAttribute<User, String> address;
	public static volatile SingularAttribute<User, String> username;
	public static volatile SingularAttribute<User, String> firstName;
	public static volatile SingularAttribute<User, String> lastName;
	public static volatile SingularAttribute<User, String> description;
	public static volatile SingularAttribute<User, String> phone;
	public static volatile SingularAttribute<User, String> company;
	public static volatile SingularAttribute<User, String> position;
	public static volatile SingularAttribute<User, String> language;
	public static volatile SingularAttribute<User, String> signature;
	/**
	 * Flags use the Boolean wrapper because generic type arguments cannot be primitives; the same
	 * holds for the Long and Integer attributes below.
	 */
	public static volatile SingularAttribute<User, Boolean> enabled;
	public static volatile SingularAttribute<User, Boolean> systemUser;
	public static volatile SingularAttribute<User, Boolean> superUser;
	public static volatile SingularAttribute<User, Boolean> isLdapUser;
	public static volatile SingularAttribute<User, Boolean> isSamlUser;
	public static volatile SingularAttribute<User, Boolean> e2eEnabled;
	public static volatile SingularAttribute<User, Boolean> sendEmails;
	public static volatile SingularAttribute<User, Boolean> pipEnabled;
	public static volatile SingularAttribute<User, Boolean> systemManagedUser;
	public static volatile SingularAttribute<User, Boolean> automaticallyGenerated;
	public static volatile SingularAttribute<User, Boolean> tfaObligated;
	public static volatile SingularAttribute<User, String> secuPassGenerationSalt;
	/**
	 * These Long attributes allow typed comparisons such as greaterThan or lessThan in criteria
	 * queries.
	 */
	public static volatile SingularAttribute<User, Long> lastLogin;
	public static volatile SingularAttribute<User, Long> currentLoginDate;
	public static volatile SingularAttribute<User, String> createdBy;
	public static volatile SingularAttribute<User, Long> createdDate;
	public static volatile SingularAttribute<User, Long> lastEnabled;
	public static volatile SingularAttribute<User, Long> lockedUntil;
	public static volatile SingularAttribute<User, String> lockReason;
	public static volatile SingularAttribute<User, String> externalId;
	public static volatile SingularAttribute<User, Long> lastCleanupReminderSent;
	public static volatile SingularAttribute<User, Long> forceNewPasswordDate;
	/**
	 * These hold Integer values; the metamodel records only the type, not which numbers are valid.
	 */
	public static volatile SingularAttribute<User, Integer> assignedLicenseType;
	public static volatile SingularAttribute<User, Integer> accountType;
	/**
	 * SetAttribute marks a collection-valued property held as a java.util.Set of UserGroup, so
	 * criteria queries join through it rather than reading it as a single value.
	 */
	public static volatile SetAttribute<User, UserGroup> groups;
	/**
	 * A singular attribute whose value is another entity, so it can be used to join to SubmitBox
	 * as well as in comparisons.
	 */
	public static volatile SingularAttribute<User, SubmitBox> defaultSubmitBox;
	/**
	 * Also a Set-valued association, holding DisclaimerAcceptedDescriptor elements.
	 */
	public static volatile SetAttribute<User, DisclaimerAcceptedDescriptor> disclaimerAcceptedDescriptors;
	public static volatile SingularAttribute<User, String> publicKey;
	public static volatile SingularAttribute<User, String> publicKeyHash;
	public static volatile SingularAttribute<User, String> publicKeyLock;
	public static volatile SingularAttribute<User, String> privateKey;
	public static volatile SingularAttribute<User, Integer> state;

}
