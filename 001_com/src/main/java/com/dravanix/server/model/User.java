/*
 * Holds one account as a JPA entity and also serves Spring Security as its UserDetails and
 * AuthenticatedPrincipal. Group memberships feed a transient role cache (rolesDirty, cachedRoles,
 * rolesOverride), which getRoles rebuilds on demand for getAuthorities, getUserType and
 * isMemberOfRole; the same memberships also derive accountType. Changing the password hash through
 * its setter, changing memberships, or disabling the account replaces sessionRevision, so sessions
 * issued under the old value can be told apart. The end-to-end key getters return null unless
 * e2eEnabled is set, and the key setters refuse to overwrite while it is set until
 * resetEncryptionKeys clears everything. Login, lock and reminder state are millisecond longs that
 * small predicates interpret.
 */
package com.dravanix.server.model;

import com.dravanix.exception.CannotChangeKeyPairException;
import com.dravanix.model.IDisclaimerAcceptedDescriptor;
import com.dravanix.model.IEntity;
import com.dravanix.model.IPropertyProvider;
import com.dravanix.model.IRole;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.ITfaHolder;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.inf.PropertyChangedAware;
import com.dravanix.user.UserHelper;
import com.dravanix.user.domain.user.infrastructure.UserEntityChangeListener;
import com.dravanix.util.Assert;
import com.dravanix.util.HashUtil;
import com.dravanix.util.SecurityUtil;

import jakarta.persistence.Cacheable;
import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EntityListeners;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.annotations.BatchSize;
import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.NaturalIdCache;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.springframework.security.core.AuthenticatedPrincipal;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Represents a user
 */
@Entity
@Table
@Audited
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@Cacheable
@NaturalIdCache
@EntityListeners(UserEntityChangeListener.class)
@Log4j2
public class User extends BasePropertyAwareEntity
        implements IUser, UserDetails, ITfaHolder, PropertyChangedAware, AuthenticatedPrincipal {

    /**
     * The value for cleanupReminderSent which is set if there no reminder has yet been sent.
     */
    public static final long CLEANUP_REMINDER_NOT_YET_SENT = -1L;

    /**
     * Placeholder for the password hash of LDAP users
     */
    public static final String LDAP_PASSWORD_PLACEHOLDER = "LDAP_USER_NO_PASSWORD_HASH";

    /**
     * Maximum length of a free form account lock reason
     */
    public static final int LOCK_REASON_MAX_LENGTH = 255;

    /**
     * Maximum length of the external identifier
     */
    public static final int EXTERNAL_ID_MAX_LENGTH = 255;

    /**
     * The {@code lockedUntil} value for accounts locked without expiry
     */
    public static final long LOCK_WITHOUT_EXPIRY = Long.MAX_VALUE;

    /**
     * Static fields are never mapped by JPA, so this field is not persisted whether or not it
     * carries the annotation.
     */
    @Transient
    private static final long serialVersionUID = -8278637181488319083L;

    /**
     * The password fingerprint for the user
     */
    @Getter
    @Column(nullable = false, length = 130)
    @NotAudited
    private String passwordHash;

    /**
     * Revision marker of the sessions issued to this account; it is replaced whenever the
     * existing sessions have to be revoked, e.g. on a credential change, a disablement or a
     * change of the group memberships.
     */
    @Getter
    @Column(nullable = false, length = 36, updatable = false)
    @NotAudited
    private String sessionRevision = UUID.randomUUID().toString();

    /**
     * Revokes every session currently issued to this account.
     */
    public void revokeSessions() {
        // Puts a new value from SessionRevisions.issue() in place of the current one, so any
        // session still carrying the old value no longer matches. The calls come from
        // setPasswordHash, addGroup, setGroups, removeGroup, removeAllGroups and
        // setEnabled(false).
        sessionRevision = SessionRevisions.issue();
    }

    /**
     * Takes over the given persisted session revision. Does not itself revoke.
     */
    public void adoptPersistedSessionRevision(final String persistedRevision) {
        // The field initializer gives every new instance a fresh random UUID, so this lets a
        // caller restore a stored value without that counting as a revocation; nothing is checked.
        sessionRevision = persistedRevision;
    }

    /**
     * Replaces the password fingerprint of an LDAP user with the placeholder.
     */
    public void clearLdapPasswordHash() {
        // Non-LDAP accounts keep their real hash; the IllegalStateException is thrown before
        // anything is changed.
        if (!isLdapUser()) {
            throw new IllegalStateException("Only LDAP users may discard their password fingerprint");
        }
        // Assigned directly rather than through setPasswordHash, so this change does not replace
        // sessionRevision.
        this.passwordHash = LDAP_PASSWORD_PLACEHOLDER;
    }

    /**
     * Maps an LDAP credential onto this account's stored fingerprint as an SHA512 hash.
     */
    public void mapLdapFingerprint(final String fingerprint) {
        // Both conditions are checked together, so a non-LDAP account and a null, empty or
        // whitespace-only fingerprint are both rejected with IllegalArgumentException.
        if (!isLdapUser() || StringUtils.isBlank(fingerprint)) {
            throw new IllegalArgumentException("A nonblank fingerprint requires an LDAP user");
        }
        // Also a direct assignment with no session revocation, unlike setLdapFingerprint, which
        // goes through setPasswordHash.
        this.passwordHash = HashUtil.createSHA512(fingerprint);
    }

    /**
     * Replacing the fingerprint invalidates live sessions unless the value is unchanged.
     */
    @Override
    public void setPasswordHash(final String passwordHash) {
        // Objects.equals copes with null on either side: setting the same hash again keeps
        // sessions alive, while null to "x" or "x" to "y" revokes them.
        if (!Objects.equals(this.passwordHash, passwordHash)) {
            revokeSessions();
        }
        this.passwordHash = passwordHash;
    }

    /**
     * The email address of the user
     */
    @Getter
    @Column(unique = true, nullable = false)
    private String address;

    /**
     * The login name of the user
     */
    @Column(unique = true, nullable = false)
    private String username;

    /**
     * The first name of the user
     */
    @Getter
    @Setter
    private String firstName;

    /**
     * The last name of the user
     */
    @Getter
    @Setter
    private String lastName;

    /**
     * Description of the user this entry belongs to (marked as {@link NotAudited} as volatile information)
     */
    @Getter
    @Setter
    @NotAudited
    private String description;

    /**
     * Phone number of the user this entry belongs to (marked as {@link NotAudited} as volatile information)
     */
    @NotAudited
    private String phone;

    /**
     * Company of the user this entry belongs to (marked as {@link NotAudited} as volatile information)
     */
    @Getter
    @Setter
    @NotAudited
    private String company;

    /**
     * Position of the user this entry belongs to (marked as {@link NotAudited} as volatile
     * information)
     */
    @Getter
    @Setter
    @NotAudited
    private String position;

    /**
     * Default download language of the user this entry belongs to (marked as {@link NotAudited} as volatile
     * information)
     */
    @Getter
    @NotAudited
    private String language;

    /**
     * Signature of the user this entry belongs to (marked as {@link NotAudited} as volatile information)
     */
    @Getter
    @Setter
    @NotAudited
    private String signature;

    /**
     * {@code true} if the user is enabled, {@code false} otherwise (marked as {@link NotAudited} as volatile
     * information)
     */
    @Getter
    @NotAudited
    private boolean enabled = true;

    /**
     * {@code true} for users internally created by the system and not visible to outside
     * components, {@code false} otherwise (marked as {@link NotAudited} as volatile information)
     */
    @NotAudited
    private boolean systemUser = false;

    /**
     * {@code true} for the super user of the system, {@code false} otherwise (marked as {@link NotAudited} as
     * volatile information)
     */
    @Getter
    @Setter
    @NotAudited
    private boolean superUser = false;

    /**
     * {@code true} if user is an LDAP user, {@code false} otherwise (marked as {@link NotAudited} as volatile
     * information)
     */
    @Setter
    @Getter
    @NotAudited
    private boolean isLdapUser;

    /**
     * {@code true} if user is an SAML user, {@code false} otherwise (marked as {@link NotAudited} as volatile
     * information)
     */
    @Getter
    @Setter
    @NotAudited
    private boolean isSamlUser;

    /**
     * Flag for e2e public keys (marked as {@link NotAudited} as volatile information)
     */
    @Getter
    @Setter
    @NotAudited
    private boolean e2eEnabled = false;

    /**
     * Identifies whether emails should also be sent to that user
     */
    @Getter
    @Setter
    @NotAudited
    private boolean sendEmails = true;

    /**
     * Flag indicating if PIP users are allowed or not.
     */
    @Setter
    @Getter
    @NotAudited
    private boolean pipEnabled = true;

    /**
     * Flag indicating if the user is managed by the system.
     */
    @Getter
    @Setter
    @NotAudited
    private boolean systemManagedUser = false;

    /**
     * Flag indicating if the user has been automatically generated, false otherwise
     */
    @Getter
    @Setter
    @NotAudited
    private boolean automaticallyGenerated = false;

    /**
     * Flag indicating if the user has to log in using a second authentication factor
     */
    @Getter
    @Setter
    @NotAudited
    private boolean tfaObligated = false;

    /**
     * The salt used for generating the secret the secure passphrase is derived from
     */
    @Getter
    @Column(length = 40)
    private String secuPassGenerationSalt;

    /**
     * Date, when the user was logged in the last time (marked as {@link NotAudited} as volatile information)
     */
    @Getter
    @NotAudited
    private long lastLogin;

    /**
     * Current login date.
     */
    @Getter
    @NotAudited
    private long currentLoginDate;

    /**
     * User that created this entity
     */
    @Getter
    @Setter
    @Column(length = 36)
    private String createdBy;

    /**
     * Timestamp of the creation of this user (milliseconds since epoch)
     */
    @Getter
    @Setter
    private Long createdDate;

    /**
     * Timestamp of the last time when the user was enabled
     */
    @Getter
    @NotAudited
    private long lastEnabled = System.currentTimeMillis();

    /**
     * Lock expiry date (milliseconds since epoch)
     */
    @Getter
    @Setter
    @NotAudited
    private Long lockedUntil;

    /**
     * Free-form reason recorded whenever the account was administratively locked
     */
    @Setter
    @NotAudited
    @Column(length = LOCK_REASON_MAX_LENGTH)
    private String lockReason;

    /**
     * The external identifier provided by the upstream system (optional).
     */
    @Getter
    @Setter
    @NotAudited
    @Column(length = EXTERNAL_ID_MAX_LENGTH)
    private String externalId;

    /**
     * Timestamp of the last cleanup reminder sent to the user
     */
    @Getter
    @Setter
    @NotAudited
    private long lastCleanupReminderSent = CLEANUP_REMINDER_NOT_YET_SENT;

    /**
     * Timestamp used to force the user to set a new password
     */
    @Getter
    @Setter
    @NotAudited
    private long forceNewPasswordDate;

    /**
     * The assigned license type to the user
     */
    @Getter
    @Setter
    @NotAudited
    private int assignedLicenseType = 1;

    /**
     * The account class the user entry represents, {@code -1} when it has not been determined yet
     */
    private int accountType = -1;

    /**
     * Collection of the user groups this user entry is assigned to
     */
    @ManyToMany(targetEntity = UserGroup.class, fetch = FetchType.EAGER)
    @JoinTable
    @NotAudited
    @BatchSize(size = 25)
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private Set<IUserGroup> groups = new HashSet<>();

    /**
     * The default submit box of the user
     */
    @Getter
    @Setter
    @OneToOne(targetEntity = SubmitBox.class, fetch = FetchType.EAGER, orphanRemoval = true,
            cascade = CascadeType.PERSIST)
    @NotAudited
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    private ISubmitBox defaultSubmitBox;

    /**
     * Set of AcceptedDisclaimer objects. This set represents all disclaimers that already have been accepted by
     * this user.
     */
    @Getter
    @Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
    @OneToMany(targetEntity = DisclaimerAcceptedDescriptor.class,
            fetch = FetchType.EAGER,
            orphanRemoval = true,
            cascade = CascadeType.ALL)
    @JoinTable
    @NotAudited
    @BatchSize(size = 10)
    private Set<IDisclaimerAcceptedDescriptor> disclaimerAcceptedDescriptors = new HashSet<>();

    /**
     * Public key used for end-to-end encrypted storages (marked as {@link NotAudited} as volatile information)
     */
    @Column(length = 16777215)
    @NotAudited
    private String publicKey;

    /**
     * Hash of the public key used for end-to-end encrypted storages (marked as {@link NotAudited} as volatile
     * information)
     */
    @NotAudited
    private String publicKeyHash;

    /**
     * Public key lock used for end-to-end encrypted storages (marked as {@link NotAudited} as volatile information)
     */
    @Getter
    @Setter
    @Column(length = 16777215)
    @NotAudited
    private String publicKeyLock;

    /**
     * Encrypted private key used for end-to-end encrypted storages (marked as {@link NotAudited} as volatile
     * information)
     */
    @Column(length = 16777215)
    @NotAudited
    private String privateKey;

    /**
     * User state container
     */
    @Setter
    @Getter
    @NotAudited
    private int state = 10;

    /**
     * Last State of user
     */
    @Setter
    @Getter
    @Transient
    private int oldState = -1;

    /**
     * Flag indicating that the cached roles have to be recomputed from the memberships.
     */
    @Transient
    private boolean rolesDirty = true;

    /**
     * Cached roles of this user.
     */
    @Transient
    private Set<IRole> cachedRoles;

    /**
     * Roles replacing the membership-derived roles at runtime (never persisted).
     */
    @Transient
    private Set<IRole> rolesOverride;

    /**
     * Registry holding this user's individual settings.
     */
    @Transient
    private Map<String, Serializable> settings;

    /**
     * Creates a user with the given login name and email address
     *
     * @param username Login name of the user
     * @param email    Email address of the user
     */
    public User(final String username, final String email) {
        this.setUsername(username);
        this.setAddress(email);
    }

    /**
     * Creates a user with the given login name and email address
     *
     * @param username   Login name of the user
     * @param email      Email address of the user
     * @param systemUser Whether the user is a system user
     */
    public User(final String username, final String email, final boolean systemUser) {
        this(username, email);
        // No setter for this flag appears in the class; apart from persistence it is only set
        // here.
        this.systemUser = systemUser;
    }

    /**
     * Adds a disclaimer that has been accepted by this user
     *
     * @param disclaimerAcceptedDescriptor The disclaimer accepted by the user
     */
    @Override
    public void acceptDisclaimer(IDisclaimerAcceptedDescriptor disclaimerAcceptedDescriptor) {
        // Set semantics drop a descriptor that equals one already held. The role cache is also
        // marked for a rebuild.
        disclaimerAcceptedDescriptors.add(disclaimerAcceptedDescriptor);
        this.rolesDirty = true;
    }

    /**
     * Null is rejected by Assert. Sessions are revoked only when Set.add reports a new membership,
     * while the role cache and the account type are refreshed in every case.
     */
    @Override
    public void addGroup(IUserGroup group) {
        Assert.notNull(group, "Group to add must not be null!");
        if (groups.add(group)) {
            revokeSessions();
        }
        this.rolesDirty = true;
        this.updateAccountType();
    }

    @Override
    public boolean equals(Object obj) {
        // The base doEquals runs this field-by-field tester. Groups, key material, timestamps and
        // lock data play no part in equality.
        return super.doEquals(this, obj, (BaseEntity.EqualTester<User>) (user, other) ->
                Objects.equals(user.username, other.username)
                        && Objects.equals(user.address, other.address)
                        && Objects.equals(user.firstName, other.firstName)
                        && Objects.equals(user.lastName, other.lastName)
                        && Objects.equals(user.passwordHash, other.passwordHash)
                        && Objects.equals(user.disclaimerAcceptedDescriptors, other.disclaimerAcceptedDescriptors)
                        && Objects.equals(user.automaticallyGenerated, other.automaticallyGenerated)
                        && Objects.equals(user.state, other.state)
                        && Objects.equals(user.secuPassGenerationSalt, other.secuPassGenerationSalt)
                        && Objects.equals(user.tfaObligated, other.tfaObligated));
    }

    /**
     * Generates the SHA-512 hash of the public key assigned this user.
     *
     * @throws IllegalArgumentException if a public key has not been assigned this user
     */
    @Override
    public void generatePublicKeyHash() {
        // Throws for a null or empty key before any hashing, so publicKeyHash is left as it was.
        Assert.notNullOrEmpty(publicKey, "A public key must be set in order to generate its hash.");
        publicKeyHash = HashUtil.createSHA512(publicKey);
    }

    @Override
    public int getAccountType() {
        // -1 means not yet determined, so the value is computed lazily. A user with no groups
        // stays at -1 and is recomputed on every call.
        if (this.accountType < 0) {
            this.updateAccountType();
        }
        return this.accountType;
    }

    /**
     * Sets the default language of the user this entry belongs to
     *
     * @param language Language to set
     */
    public void setLanguage(final String language) {
        // Locale.ROOT keeps the lowercasing independent of the server locale, which matters for
        // letters such as the Turkish dotted I. Null stays null.
        this.language = StringUtils.lowerCase(language, Locale.ROOT);
    }

    @Override
    public Collection<Role> getAuthorities() {
        // Each role is cast to Role, so an IRole of any other implementation raises
        // ClassCastException. Stream.toList yields an unmodifiable list.
        return this.getRoles().stream().map(Role.class::cast).toList();
    }

    @Override
    public String getDisplayLabel() {
        return User.computeDisplayLabel(firstName, lastName, username, address);
    }

    /**
     * Computes the display name for the given entry parts.<br>First checks if first name and last name are set, and
     * concatenates them with a space.<br>If first name or last name is empty, checks if user name is not null and not
     * empty and returns that.<br>If the user name is empty or null, address is returned.
     *
     * @param firstName First name
     * @param lastName  Last name
     * @param username  User name
     * @param address   Email
     * @return Display label
     */
    public static String computeDisplayLabel(final String firstName,
                                             final String lastName,
                                             final String username,
                                             final String address) {
        if (StringUtils.isNotEmpty(firstName) && StringUtils.isNotEmpty(lastName)) {
            return firstName + " " + lastName;
        } else if (StringUtils.isNotEmpty(username)) {
            return username;
        } else {
            return address;
        }
    }

    @Override
    public String getEmail() {
        // Delegates, so it returns the trimmed and lowercased address.
        return this.getAddress();
    }

    @Override
    public void setEmail(final String email) {
        // Routed through setAddress so the same trimming and lowercasing apply.
        this.setAddress(email);
    }

    /**
     * Gets the first and last name of the user this entry belongs to
     *
     * @return First and last name of the user this entry belongs to
     */
    public String getFirstAndLastName() {
        // StringUtils.join turns null elements into empty strings and trim removes the spare
        // blank: (null,"Lee") gives " Lee" and then "Lee", and two nulls give "".
        return StringUtils.join(new String[]{firstName, lastName}, ' ').trim();
    }

    @Override
    public Set<IUserGroup> getGroups() {
        // A read-only view of the live set, so it reflects later changes. Changes must go through
        // addGroup, removeGroup, setGroups or removeAllGroups, which keep sessions, roles and the
        // account type in step.
        return Collections.unmodifiableSet(this.groups);
    }

    /**
     * Assigns the given user groups to the user entry.
     *
     * @param groups User groups to set
     * @throws IllegalArgumentException When {@code null} was given for the argument
     */
    public void setGroups(final Set<IUserGroup> groups) {
        // Null is rejected. The comparison uses Set.equals, so the same members in a different set
        // instance do not revoke sessions. The given set instance itself becomes the backing set.
        Assert.notNull(groups, "Null is not allowed for groups!");
        // Re-granting one's present membership roster is the identity case, not a privilege change
        if (!groups.equals(this.groups)) {
            this.revokeSessions();
        }
        this.groups = groups;
        this.rolesDirty = true;
        this.updateAccountType();
    }

    /**
     * Prefers the first name alone, then the raw username field, then the address; unlike
     * getDisplayLabel it does not need the last name.
     */
    public String getInformalName() {
        if (StringUtils.isNotEmpty(this.firstName)) {
            return this.firstName;
        } else if (StringUtils.isNotEmpty(this.username)) {
            return this.username;
        } else {
            return this.address;
        }
    }

    /**
     * SHA-256 digest of this account's stored password hash. Absent for LDAP users and for
     * accounts holding no password hash at all.
     */
    public Optional<String> credentialsFingerprint() {
        // Returns the SHA-256 hex digest (64 characters) of the stored hash, not of any plaintext.
        // LDAP accounts and a null or empty hash give an empty Optional.
        if (isLdapUser || StringUtils.isEmpty(passwordHash)) {
            return Optional.empty();
        }
        return Optional.of(DigestUtils.sha256Hex(passwordHash));
    }

    /**
     * Retrieves the ldap fingerprint of the user if the user is an ldap user
     *
     * @return The ldap fingerprint if he is ldap user, else {@code null}
     */
    public String getLdapFingerprint() {
        // Returns the stored hash (an SHA-512 of the fingerprint, or the placeholder), never the
        // plaintext fingerprint.
        if (this.isLdapUser) {
            return this.getPassword();
        } else {
            return null;
        }
    }

    /**
     * Sets the ldap fingerprint of the user.
     * Therefore it creates an SHA512 from the given plaintext.
     *
     * @param fingerprint The fingerprint to set
     */
    public void setLdapFingerprint(final String fingerprint) {
        // Goes through setPasswordHash, so sessions are revoked when the new hash differs. Unlike
        // mapLdapFingerprint, there is no LDAP or blank check here.
        this.setPasswordHash(HashUtil.createSHA512(fingerprint));
    }

    @Override
    public String getName() {
        // The principal name is the display label ("Ann Lee"), not the login name returned by
        // getUsername.
        return this.getDisplayLabel();
    }

    @Override
    public String getPassword() {
        // Spring Security receives the stored hash as the password; for LDAP accounts this may be
        // the placeholder constant.
        return this.getPasswordHash();
    }

    @Override
    public String getPhone() {
        return this.phone;
    }

    /**
     * Sets the phone number of the user this entry belongs to
     *
     * @param phone Phone number to set
     */
    public void setPhone(final String phone) {
        // Lowercased with the default locale and not trimmed, unlike username and address.
        this.phone = StringUtils.lowerCase(phone);
    }

    @Override
    public String getPrivateKey() {
        // The private key may only be delivered when e2e is enabled on the user
        if (!e2eEnabled) {
            // Null even when a key is stored, so callers cannot tell "disabled" from "never set"
            // here; isPrivateKeyAssigned checks the raw field.
            return null;
        }

        return this.privateKey;
    }

    @Override
    public void setPrivateKey(final String privateKey) throws CannotChangeKeyPairException {
        // An overwrite is refused only while a key exists and e2e is enabled; with e2eEnabled
        // false, the key can be replaced freely.
        if (this.privateKey != null && e2eEnabled) {
            throw new CannotChangeKeyPairException(
                    "Private key cannot be changed once set. If you really want to change it call resetEncryptionKeys before setting the new key."
            );
        }

        this.privateKey = privateKey;
    }

    @Override
    public void updatePrivateKey(final String privateKey) {
        // No guard: unlike setPrivateKey, this replaces the key even while e2e is enabled.
        this.privateKey = privateKey;
    }

    public Set<IPropertyProvider> getPropertyProviders() {
        // A new HashSet is built on each call, so callers may change it without touching the
        // memberships.
        return new HashSet<>(this.groups);
    }

    /**
     * Gets the public key assigned to the user this entry belongs to
     *
     * @return Public key of the user this entry belongs to, if end-to-end encryption has been enabled, {@code null}
     * otherwise
     */
    @Override
    public String getPublicKey() {
        // The public key may only be delivered when e2e is enabled on the user
        if (!e2eEnabled) {
            return null;
        }

        return publicKey;
    }

    @Override
    public void setPublicKey(final String publicKey) throws CannotChangeKeyPairException {
        // The same guard as setPrivateKey applies. The hash is recomputed at once, and
        // generatePublicKeyHash throws for a null or empty key.
        if (this.publicKey != null && e2eEnabled) {
            throw new CannotChangeKeyPairException(
                    "Public key cannot be changed once set. If you really want to change it call resetEncryptionKeys before setting the new key."
            );
        }

        this.publicKey = publicKey;
        this.generatePublicKeyHash();
    }

    /**
     * Gets the public key hash assigned to the user this entry belongs to, if it has not been set, tries to generate it
     * from the public key.
     *
     * @return The public key hash assigned to the user this entry belongs to, if it has not been set, it will be
     * generated and the return the generated value
     */
    @Override
    public String getPublicKeyHash() {
        // The hash is filled in lazily from the key. Unlike getPublicKey, this ignores e2eEnabled.
        if (StringUtils.isEmpty(this.publicKeyHash) && StringUtils.isNotEmpty(this.publicKey)) {
            this.generatePublicKeyHash();
        }

        return this.publicKeyHash;
    }

    @Override
    public Set<IRole> getRoles() {
        // The cache is rebuilt when it is marked dirty or was never built. A change inside a
        // group's own roles is only picked up after something sets rolesDirty.
        if (this.rolesDirty || this.cachedRoles == null) {
            final Set<IRole> roles = new HashSet<>();
            if (this.rolesOverride == null) {
                // Union over all groups: A{R1,R2} and B{R2,R3} give {R1,R2,R3}.
                for (IUserGroup userGroup : this.groups) {
                    roles.addAll(userGroup.getRoles());
                }
            } else {
                // An override replaces the membership roles entirely rather than merging with
                // them: with override {R9}, the result is {R9} whatever the groups hold.
                roles.addAll(this.rolesOverride);
            }
            this.cachedRoles = roles;
            this.rolesDirty = false;
        }
        // Returns an unmodifiable view of the cached set.
        return Collections.unmodifiableSet(this.cachedRoles);
    }

    @Override
    public Class<? extends IEntity> getType() {
        return User.class;
    }

    public String getUserType() {
        // Role names are collected into a set, so duplicate names count once.
        return User.computeUserType(isSystemUser(), getRoles().stream()
                .map(IRole::getName)
                .collect(Collectors.toSet()));
    }

    /**
     * Computes the user type based on the role authorities
     *
     * @param systemUser         Whether the user {@link #isSystemUser() is a system user}
     * @param roleAuthorities    Names of the roles assigned to this user entity
     * @return One of {@code "System"}, {@code "Standard"}, {@code "Submit"} or {@code "Anonymous"}
     */
    public static String computeUserType(final boolean systemUser, final Collection<String> roleAuthorities) {
        // Checks run in a fixed order, and the first match wins. A system user is "System"
        // whatever its roles.
        if (systemUser) {
            return "System";
        }

        if (roleAuthorities.isEmpty()) {
            return "Anonymous";
        }

        // If we only have one role left at this point and this is the anonymous role, we are an anonymous user
        if (roleAuthorities.size() == 1 && roleAuthorities.iterator().next().equals("ROLE_ANONYMOUS")) {
            // A lone anonymous role counts as having no roles. {"ROLE_ANONYMOUS","ROLE_SENDER"}
            // falls through and gives "Standard".
            return "Anonymous";
        }

        if (roleAuthorities.stream().anyMatch(role -> role.equals("ROLE_ADMIN") || role.equals("ROLE_RECEIVER")
                || role.equals("ROLE_SENDER") || role.equals("ROLE_UI_USER"))) {
            return "Standard";
        }

        // Any other non-empty set with none of the four roles ends here, e.g.
        // {"ROLE_ANONYMOUS","ROLE_X"} gives "Submit".
        return "Submit";
    }

    @Override
    public String getUsername() {
        // A null or empty login name falls back to the address, so Spring Security always gets an
        // identifier when an address is set.
        if (StringUtils.isEmpty(this.username)) {
            return this.address;
        } else {
            return this.username;
        }
    }

    /**
     * Sets the login name of the user this entry belongs to
     *
     * @param username Login name of the user this entry belongs to
     */
    @Override
    public void setUsername(final String username) {
        // Trimmed, then lowercased with the default locale; null stays null.
        this.username = StringUtils.lowerCase(StringUtils.trim(username));
    }

    @Override
    public Serializable getValue(final String key) {
        // The map is created lazily and is transient, so settings live only in memory and are lost
        // when the entity is reloaded.
        if (this.settings == null) {
            this.settings = new HashMap<>();
        }
        return this.settings.get(key);
    }

    @Override
    public int hashCode() {
        // Uses a subset of the fields compared in equals (tfaObligated is left out), so users that
        // are equal still hash alike.
        return super.doHashCode(this.username, this.address, this.firstName, this.lastName, this.passwordHash,
                this.disclaimerAcceptedDescriptors, this.automaticallyGenerated, this.state,
                this.secuPassGenerationSalt
        );
    }

    @Override
    public boolean isAccountNonExpired() {
        // Always true: account expiry is not tracked; only locking through lockedUntil limits
        // access.
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        // Unlocked when no expiry is set or the expiry has been reached: lockedUntil 1000 at time
        // 1000 is already unlocked. LOCK_WITHOUT_EXPIRY (Long.MAX_VALUE) is never reached.
        return this.lockedUntil == null || this.lockedUntil <= System.currentTimeMillis();
    }

    @Override
    public boolean isLocked() {
        return !this.isAccountNonLocked();
    }

    @Override
    public Long getLockEnd() {
        // Checking isLocked first also guarantees that lockedUntil is non-null before it is
        // unboxed for the comparison. Indefinite locks and unlocked accounts both give null.
        return this.isLocked() && this.lockedUntil != LOCK_WITHOUT_EXPIRY ? this.lockedUntil : null;
    }

    @Override
    public String getLockReason() {
        // After the lock expires, the stored reason is kept in the field but no longer reported.
        return this.isLocked() ? this.lockReason : null;
    }

    @Override
    public boolean isCleanupReminderSent() {
        // Both the -1 sentinel and 0 count as no reminder sent.
        return this.lastCleanupReminderSent > 0L;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        // Always true; password renewal is driven by forceNewPasswordDate instead.
        return true;
    }

    public boolean isMemberOfGroup(final String groupName) {
        return UserHelper.isMemberOfGroup(groupName, groups);
    }

    @Override
    public boolean isMemberOfRole(final String roleName) {
        // Goes through getRoles, so a role override is taken into account.
        return UserHelper.isMemberOfRole(roleName, getRoles());
    }

    public boolean isPrivateKeyAssigned() {
        // Reads the raw field whatever e2eEnabled says, unlike getPrivateKey.
        return StringUtils.isNotEmpty(this.privateKey);
    }

    @Override
    public boolean isSystemUser() {
        return this.systemUser;
    }

    @Override
    public void overrideRoles(final Set<IRole> roles) {
        // Passing null drops the override, so the next getRoles rebuilds the roles from the
        // memberships.
        this.rolesDirty = true;
        this.rolesOverride = roles;
    }

    public void put(final String key, final Serializable value) {
        // The same lazy, in-memory map as getValue; a key that is already present is overwritten.
        if (this.settings == null) {
            this.settings = new HashMap<>();
        }
        this.settings.put(key, value);
    }

    @Override
    public void release() {
        // The base class releases first, then the default submit box is detached.
        super.release();

        // The cast assumes the SubmitBox implementation. Because the mapping uses orphanRemoval,
        // clearing the reference lets the persistence provider delete the box on flush.
        if (this.defaultSubmitBox != null) {
            ((SubmitBox) defaultSubmitBox).setRecipientUuid(null);
            this.defaultSubmitBox = null;
        }
    }

    @Override
    public void removeAllGroups() {
        // Set straight to -1, which is what updateAccountType would give for an empty set.
        this.accountType = -1;
        // Sessions are revoked only when there was at least one membership to drop.
        if (!this.groups.isEmpty()) {
            this.revokeSessions();
        }
        this.groups.clear();
        this.rolesDirty = true;
    }

    @Override
    public void removeGroup(final IUserGroup group) {
        Assert.notNull(group, "Group to remove must not be null!");
        // Sessions are revoked only when the group was actually a member; the account type and the
        // role cache are refreshed in every case.
        if (this.groups.remove(group)) {
            this.revokeSessions();
        }
        this.updateAccountType();
        this.rolesDirty = true;
    }

    @Override
    public void resetEncryptionKeys() {
        // Clears all key material and the salt directly, bypassing the setter guards, so
        // setPublicKey, setPrivateKey and setSecuPassGenerationSalt accept new values afterwards.
        // publicKeyLock is left alone; resetPublicKeyLock clears it separately.
        this.e2eEnabled = false;
        this.publicKey = null;
        this.publicKeyHash = null;
        this.privateKey = null;
        this.secuPassGenerationSalt = null;
    }

    @Override
    public void resetPublicKeyLock() {
        this.publicKeyLock = null;
    }

    @Override
    public boolean hasNotLoggedInYet() {
        // lastLogin keeps its default of 0 until the first setCurrentLoginDetails call.
        return this.lastLogin == 0;
    }

    @Override
    public boolean isInFirstLoginSession() {
        // True right after the first login, when both fields hold the same timestamp, and false
        // from the second login on.
        return this.lastLogin == this.currentLoginDate;
    }

    /**
     * Sets the email address of the user this entry belongs to
     *
     * @param address Email address of the user this entry belongs to
     */
    public void setAddress(final String address) {
        this.address = StringUtils.lowerCase(StringUtils.trim(address));
    }

    /**
     * Sets the time of the current login
     *
     * @param loginDate Time of the current login
     */
    public void setCurrentLoginDetails(final long loginDate) {
        // Trace: the first call with 500 sets lastLogin=500 and currentLoginDate=500. A later call
        // with 900 moves 500 into lastLogin and sets currentLoginDate=900.
        if (this.currentLoginDate <= 0) {
            this.lastLogin = loginDate;
        } else {
            this.lastLogin = this.currentLoginDate;
        }
        this.currentLoginDate = loginDate;
    }

    public void setDisclaimerAcceptedDescriptor(final Set<IDisclaimerAcceptedDescriptor> disclaimerAcceptedDescriptors) {
        // The given set instance replaces the disclaimer collection as is; the role cache is not
        // marked dirty here, unlike in acceptDisclaimer.
        this.disclaimerAcceptedDescriptors = disclaimerAcceptedDescriptors;
    }

    /**
     * Sets whether the user is enabled or not
     *
     * @param enabled {@code true} if the user is enabled, {@code false} otherwise
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // An unchanged value returns early, with no timestamp update and no revocation.
        if (enabled == this.enabled) {
            return; // value did not change
        } else if (enabled) {
            // Re-enabling resets reminder tracking and stamps lastEnabled with the current time.
            this.lastCleanupReminderSent =
                    User.CLEANUP_REMINDER_NOT_YET_SENT; // user was reenabled, so reset reminder tracking
            this.lastEnabled = System.currentTimeMillis();
        } else {
            // An account that SecurityUtil reports as super admin or anonymous user stays enabled;
            // the call only logs a warning and returns without changes.
            if (SecurityUtil.isSuperAdmin(this) || SecurityUtil.isAnonymousUser(this)) {
                User.log.warn("User [{}] must not be disabled.", this.getUuid());
                return;
            }
        }
        // Only disabling revokes sessions; enabling leaves sessionRevision unchanged.
        if (!enabled) {
            this.revokeSessions();
        }
        this.enabled = enabled;
    }

    @Override
    public void setSecuPassGenerationSalt(final String secuPassGenerationSalt) {
        // The salt can be set once: this is allowed when no salt is stored yet or the same value
        // is passed again. A different value fails the assertion and leaves the salt unchanged.
        Assert.isTrue(StringUtils.isEmpty(this.secuPassGenerationSalt) || secuPassGenerationSalt.equals(this.secuPassGenerationSalt),
                "The salt may not be changed"
        );

        this.secuPassGenerationSalt = secuPassGenerationSalt;
    }

    @Override
    public void updateSecuPassGenerationSalt(final String secuPassGenerationSalt) {
        // Replaces the salt without the write-once check that setSecuPassGenerationSalt applies.
        this.secuPassGenerationSalt = secuPassGenerationSalt;
    }

    @Override
    public String toString() {
        // The same text as getDisplayLabel, so log output shows names rather than identifiers.
        return this.getDisplayLabel();
    }

    /**
     * Recomputes the account type from the group memberships: {@code 2} if any group is of type {@code 10},
     * {@code 0} for other memberships and {@code -1} without groups
     */
    public void updateAccountType() {
        // Trace over group types: [5,10] gives 2 with an early return, [5,7] gives 0, and no
        // groups leaves -1.
        this.accountType = -1;
        for (final IUserGroup group : this.getGroups()) {
            if (group.getUserGroupType() == 10) {
                this.accountType = 2;
                return;
            } else {
                this.accountType = 0;
            }
        }
    }

    /**
     * JPA needs a no-argument constructor; field initializers still run, so a loaded entity first
     * gets a fresh sessionRevision that adoptPersistedSessionRevision can replace.
     */
    protected User() {
    }
}
