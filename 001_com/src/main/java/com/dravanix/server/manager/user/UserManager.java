/*
 * Manages user accounts: it creates and initialises users from an email address, activates them
 * with a time-limited key, disables and temporarily locks them, assigns default groups read from
 * configuration, and lists, searches and counts users. Every creation path runs through
 * initializeNewUser and then initializeAutomaticallyGeneratedUserWithLanguage, and only afterwards
 * calls saveUser; the group-assigning paths also publish membership events once the user is saved.
 * Activation needs setActivationKeyInUser to have stored the key and its timestamp as user
 * properties first, and disableAccount removes both so the key stops working. All collaborators
 * arrive through @Autowired setters, so every one must be wired before any method runs.
 */
package com.dravanix.server.manager.user;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.event.NewUserAccountVerificationEvent;
import com.dravanix.server.manager.delivery.SendDelivery;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.FindGroupsForLoggedInUser;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.AccountLockReason;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.util.PageInformation;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersRelevant;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.model.AccountCreationSource;
import com.dravanix.user.domain.user.model.SecuTransferUserSignedUp;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUsers;
import com.dravanix.user.domain.user.model.SignUpSource;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.ValidationUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.QueryTimeoutException;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Dependencies are injected through the setter methods at the bottom rather than a constructor, so
 * each field stays null until Spring has called its setter.
 */
@Component
@Log4j2
@Deprecated(since = "4.55.0", forRemoval = true)
public class UserManager implements IUserManager {
    /**
     * Property that setActivationKeyInUser writes the random key to, that activateUser compares
     * against, and that activateUser and disableAccount both remove.
     */
    public static final String ACTIVATION_KEY_PROPERTY = "activation.key";
    /**
     * Property holding the key's creation time as epoch milliseconds in decimal text; activateUser
     * parses it with Long.parseLong to test expiry.
     */
    public static final String ACTIVATION_KEY_CREATED_AT_PROPERTY = "activation.key.created.at";

    /**
     * Used as the language when no default server language is configured and for users registered
     * through SAML login.
     */
    private static final String BLANK_LANGUAGE = "";

    /**
     * Used directly for queries, counts and the plain saves in disableAccount and lockAccount,
     * which skip the saveUser path the creation methods use.
     */
    private IUserRepository userRepository;

    private FindGroupsForLoggedInUser findGroupsForLoggedInUser;
    private IUserGroupManager userGroupManager;
    private IConfigManager configManager;

    private IServerEventPublisher serverEventPublisher;

    private IProcessManager processManager;

    /**
     * Handed unchanged into every NewUserAccountVerificationEvent this class publishes.
     */
    private HttpServletRequest request;

    private SecutransferUsers secutransferUsers;

    private SendDelivery sendDelivery;

    private LoadConfigService loadConfigService;

    private FindUserByEmail findUserByEmail;
    private FindUserByUuid findUserByUuid;
    private FindUserByUsername findUserByUsername;
    private SaveUser saveUser;
    private AuditAccountChanged auditAccountChanged;
    private InitializeUserObject initializeUserObject;

    /**
     * lockAccount refuses to lock anything while these settings report temporary locks as
     * disabled.
     */
    private AccountLockSettings accountLockSettings;
    private AuditAccountLock auditAccountLock;

    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public boolean activateUser(final String userUuid, final String activationKey) {

        // The checks run in a fixed order (user exists, not deactivated, timestamp present, not
        // expired, key matches), and any failure returns false before the user is changed or
        // saved.
        final IUser user = this.findUserByUuid.findUserByUuid(userUuid);
        if (user == null) {
            log.error("Can not deactivate user '{}' because they now longer exist in the system", userUuid);
            return false;
        }

        // A deactivated user can only be reactivated by an admin, never via the activation key.
        if (user.isDeactivated()) {
            log.warn("Refusing to reactivate user '{}' via activation key — admin reactivation required", user.getUuid());
            return false;
        }

        // A user that never had setActivationKeyInUser called, or was disabled since, has no
        // timestamp and cannot be activated this way.
        final String activationKeyCreatedAtAsString = user.getProperty(ACTIVATION_KEY_CREATED_AT_PROPERTY);
        if (activationKeyCreatedAtAsString == null) {
            log.error("Activation key created at is null for user with uuid [{}]", user.getUuid());
            return false;
        }

        // The expiry test runs before the key comparison, so an expired key fails even when it
        // matches.
        if (this.isActivationKeyExpired(activationKeyCreatedAtAsString)) {
            log.error("Signup activation key for user with uuid [{}] expired!", user.getUuid());
            return false;
        }

        // A null-safe comparison; on a mismatch both properties stay in place, so a later attempt
        // with the correct key can still succeed before expiry.
        if (!StringUtils.equals(user.getProperty(ACTIVATION_KEY_PROPERTY), activationKey)) {
            log.debug("Mismatch in activation key for user with uuid [{}]", user.getUuid());
            return false;
        }

        // Both properties are removed before saving so the same key cannot activate the account a
        // second time.
        user.removeProperty(ACTIVATION_KEY_CREATED_AT_PROPERTY);
        user.removeProperty(ACTIVATION_KEY_PROPERTY);
        // Enable user
        user.setEnabled(true);
        // Sets state 40, the same value the SAML and anonymous sign-up paths set.
        user.setState(40);

        // Saving and auditing come before the event and the deliveries below, so those see an
        // already enabled and persisted user.
        this.saveUser.saveUser(user);
        this.auditAccountChanged.activated(user);

        // if user has never logged in
        if (user.hasNotLoggedInYet()) {
            // The verification event is published only for users who have never logged in.
            this.fireNewUserAccountVerification(user);
        }

        // Confidential deliveries held back for this user are sent now that the account is active.
        this.sendDelivery.sendPendingConfidentialDeliveries(user.getUuid());

        // trigger SecuTransfer user signed up event
        final SecuTransferUserSignedUp event = SecuTransferUserSignedUp.now(SecutransferUserId.from(user.getUuid()).get(), SecutransferUserEmail.from(user.getEmail()).get(),
                SignUpSource.SELF_REGISTRATION);
        // The event is built from the user's uuid and email through their from(...) factories,
        // with SELF_REGISTRATION as the source.
        this.secutransferUsers.trigger(event);

        log.info("Activated user [{}]", user.getUuid());

        return true;
    }

    private boolean isActivationKeyExpired(final String createdAtAsString) {
        // A timestamp that is not a plain decimal number makes Long.parseLong throw
        // NumberFormatException, which leaves activateUser as an exception rather than a false
        // result.
        final long createdAt = Long.parseLong(createdAtAsString);
        // The validity decision is left to processManager, which receives the creation time, the
        // config key and the number 86400000L; the key counts as expired whenever that call
        // reports it no longer valid.
        return !this.processManager.isStillInValidity(createdAt, "dravanix.signUp.activation.key.validity", 86400000L);
    }

    @Override
    @Transactional
    public void setActivationKeyInUser(IUser user) {
        Assert.notNull(user, "user must not be null");
        // Each call produces a fresh random key and stamps the current time, and activateUser's
        // expiry check is measured from that time.
        String activationKey = SecurityUtil.generateRandomKey();

        user.addProperty(ACTIVATION_KEY_CREATED_AT_PROPERTY, Long.toString(System.currentTimeMillis()));
        user.addProperty(ACTIVATION_KEY_PROPERTY, activationKey);

        saveUser.saveUser(user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public IUser createUser(final String email) {
        // The user gets the configured default server language and is not marked as automatically
        // generated.
        IUser user = this.initializeNewUser(email, this.getDefaultServerLanguage(), false);
        this.saveUser.saveUser(user, true);
        log.info("Created user [{}]", user.getUuid());
        return user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public IUser createUser(final String email, final String userLanguage, boolean makeSureAGroupAssigned, boolean setAutomaticallyGenerated,
                            final AccountCreationSource accountCreationSource) {
        // Unlike the single-argument overload, this one passes the caller's language, generated
        // flag, group guarantee and creation source straight through.
        IUser user = this.initializeNewUser(email, userLanguage, setAutomaticallyGenerated);
        this.saveUser.saveUser(user, makeSureAGroupAssigned, accountCreationSource);
        log.info("Created user [{}]", user.getUuid());
        return user;
    }

    @Override
    public IUser initializeNewUser(final String email, final String userLanguage, boolean setAutomaticallyGenerated) {

        // Nothing is persisted here; an invalid address throws InvalidEmailException and an
        // address already held by a user throws UserAlreadyExistsException.
        if (!ValidationUtil.isEmailValid(email)) {
            throw new InvalidEmailException(email);
        }

        if (this.findUserByEmail.existsByEmail(email)) {
            throw new UserAlreadyExistsException();
        }

        // Use a random nickname if the email address is already used as username.
        String nickname = email;
        // When another account already uses this email as its username, a random UUID becomes the
        // username so the two cannot clash.
        if (this.findUserByUsername.existsByUsername(email)) {
            nickname = UUID.randomUUID().toString();
        }

        // The cast relies on the initialiser always returning the concrete User type.
        final User user = (User) this.initializeAutomaticallyGeneratedUserWithLanguage(nickname, email, userLanguage, setAutomaticallyGenerated);

        // A forced LDAP match overrides the caller's flags: the user becomes an LDAP user, is no
        // longer marked automatically generated, and is freed from the two-factor obligation.
        if (this.shouldForceLdap(user.getEmail())) {
            log.info("Forcing ldap for user [{}]", user.getUuid());
            user.setLdapUser(true);
            user.setAutomaticallyGenerated(false);
            user.setTfaObligated(false);
        }

        return user;
    }

    /**
     * Creates a new user with the specified email and assigns the provided list of user groups.
     * The user is saved and linked to each group before returning the created {@link IUser}.
     *
     * @param email                 the email address of the new user
     * @param groups                the list of {@link IUserGroup} to assign to the user
     * @param accountCreationSource the source the account is created from
     * @return the created and assigned {@link IUser}
     */
    private IUser createUserAndAssignGroups(String email, List<IUserGroup> groups, final AccountCreationSource accountCreationSource) {
        // Users created here are always marked as automatically generated and get the default
        // server language.
        IUser user = this.initializeNewUser(email, this.getDefaultServerLanguage(), true);
        // Groups are added before the save so the memberships are persisted in the same save.
        groups.forEach(user::addGroup);
        this.saveUser.saveUser(user, true, accountCreationSource);
        log.info("Created user [{}]", user.getUuid());
        // The previous-groups list is empty and the current list is a copy of all groups, so every
        // assigned group is reported as newly joined.
        this.saveUser.publishGroupMembershipEvents(user, List.of(), new ArrayList<>(user.getGroups()));
        return user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public IUser createUserForDataroomInvitationSignUp(final String email) {
        // Assigns the groups configured for users who sign up through a data room invitation.
        return this.createUserAndAssignGroups(email, this.getDefaultDataroomInvitationSignUpGroups(), AccountCreationSource.SECUROOM_INVITATION);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public IUser createUserForDelivery(final String email) {
        // Assigns the groups configured for users created as delivery recipients.
        return this.createUserAndAssignGroups(email, this.getDefaultDeliveryRecipientGroups(), AccountCreationSource.SECUMAIL_RECIPIENT);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public IUser removeUserFromUserGroup(String userGroupUuid, String userUuid) {
        IUser user = this.findUserByUuid.findUserByUuid(userUuid);

        IUserGroup userGroup = this.userGroupManager.findUserGroupByUuid(userGroupUuid);

        // A user who is not in the group comes back unchanged, with no save and no event.
        if (!user.getGroups().contains(userGroup)) {
            return user;
        }

        user.removeGroup(userGroup);

        IUser saved = this.saveUser.saveUser(user);

        // The removal event is published with the saved instance rather than the one that was
        // modified.
        this.saveUser.publishUserRemovedFromGroupEvent(saved, userGroup);

        return saved;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IUser initializeAutomaticallyGeneratedUserWithLanguage(final String username, final String email, final String userLanguage, boolean setAutomaticallyGenerated) {
        User user = (User) this.initializeUserObject.initializeUserObject(username, email, userLanguage);

        // The password hash is a random UUID string, not the hash of any password the user chose.
        user.setPasswordHash(UUID.randomUUID().toString());
        user.setAutomaticallyGenerated(setAutomaticallyGenerated);
        // The user is enabled at once and end-to-end encryption is switched off; callers may
        // change these flags afterwards.
        user.setEnabled(true);
        user.setE2eEnabled(false);

        log.info("Automatically creating user [{}]", LogMaskingUtil.anonymizeEmail(email));

        return user;

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public User initializeUserRegisteringThroughSamlLogin(String username, String email) {
        // A SAML-registered user gets a blank language, is not marked automatically generated, and
        // gets state 40; nothing is saved here.
        User user = (User) this.initializeAutomaticallyGeneratedUserWithLanguage(username, email, BLANK_LANGUAGE, false);
        user.setState(40);
        return user;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public User patchUsersRegisteredThroughSamlLogin(User samlUser) {
        // Changes and returns the same instance without saving; the caller has to persist it.
        samlUser.setAutomaticallyGenerated(false);
        samlUser.setState(40);
        return samlUser;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void updateLanguageOfUser(IUser user, String language) {
        // The cast assumes every IUser passed in is the concrete User type.
        this.initializeUserObject.updateLanguageOnUser((User) user, language);
    }

    private void removeOldGroupsAndAssignNewGroups(final IUser user, final List<IUserGroup> userGroups) {
        // Every existing membership is dropped first, so the user ends up with exactly the given
        // groups.
        user.removeAllGroups();
        userGroups.forEach(user::addGroup);
    }

    @Autowired
    public void setConfigManager(@Qualifier("configManager") IConfigManager configManager) {
        this.configManager = configManager;
    }

    /**
     * Get the configured default {@link IUserGroup} for automatically created or registered users
     * which is applied to users created during a SecuRoom invitation sign up.
     *
     * @return the default {@link IUserGroup} for automatically registered users
     */
    public List<IUserGroup> getDefaultDataroomInvitationSignUpGroups() {
        return this.loadConfiguredGroupsOrDefault("dravanix.signUp.default.group.dataroom.invitation.signup");
    }

    /**
     * Get the configured default {@link IUserGroup} for automatically created or registered users
     * which is applied to users created during a SecuMail delivery.
     *
     * @return the default {@link IUserGroup} for automatically registered users
     */
    public List<IUserGroup> getDefaultDeliveryRecipientGroups() {
        return this.loadConfiguredGroupsOrDefault("dravanix.signUp.default.group.recipient.delivery");
    }

    /**
     * Get the configured default {@link IUserGroup} for automatically created or registered users
     * which is applied to users created during self sign up.
     *
     * @return the default {@link IUserGroup} for automatically registered users
     */
    public List<IUserGroup> getDefaultSelfSignUpGroups() {
        // Read by prepareUserObjectForSelfSignUp to replace the groups of a self-registering user.
        return this.loadConfiguredGroupsOrDefault("dravanix.signUp.default.group");
    }

    /**
     * Resolves the groups configured under {@code configKey} and returns those that exist.
     * <p>
     * Configured entries that no longer exist are skipped and logged. If the config is empty or
     * every entry is missing, falls back to the {@code GROUP_GUEST} group, or to an empty list if
     * that group does not exist either.
     */
    private List<IUserGroup> loadConfiguredGroupsOrDefault(String configKey) {
        List<IUserGroup> resolved = new ArrayList<>();
        // Example: entries ["Sales", "", "gone-id"] skip the empty one, log and skip "gone-id"
        // when it matches no group, and return [Sales].
        for (String nameOrUuid : this.loadConfigService.loadValueStringArray(configKey)) {
            if (StringUtils.isEmpty(nameOrUuid)) {
                continue;
            }
            IUserGroup group = this.resolveGroup(nameOrUuid);
            if (group == null) {
                log.error("Config [{}] references user group [{}] which no longer exists; "
                        + "it is skipped when assigning groups to new users", configKey, nameOrUuid);
                continue;
            }
            resolved.add(group);
        }
        // Existing groups are returned only when at least one configured entry resolved; otherwise
        // the guest fallback below applies.
        if (!resolved.isEmpty()) {
            return resolved;
        }
        // All configured entries are missing (or the config is empty).
        log.error("Config [{}] resolved to no existing user group, falling back to [{}]",
                configKey, "GROUP_GUEST");
        IUserGroup fallback = this.resolveGroup("GROUP_GUEST");
        // Both results are immutable lists, and every caller in this class only iterates over
        // them.
        return fallback == null ? List.of() : List.of(fallback);
    }

    @Autowired
    public void setSendDelivery(SendDelivery sendDelivery) {
        this.sendDelivery = sendDelivery;
    }

    /**
     * Sets the process manager
     *
     * @param processManager the {@link IProcessManager} used by the class
     */
    @Autowired
    public void setProcessManager(@Qualifier("processManager") IProcessManager processManager) {
        this.processManager = processManager;
    }

    /**
     * Sets the request
     *
     * @param request the request to set
     */
    @Autowired
    public void setRequest(final HttpServletRequest request) {
        this.request = request;
    }

    /**
     * Sets the groups context.
     *
     * @param findGroupsForLoggedInUser the {@link FindGroupsForLoggedInUser} to set.
     */
    @Autowired
    public void setFindGroupsForLoggedInUser(final FindGroupsForLoggedInUser findGroupsForLoggedInUser) {
        this.findGroupsForLoggedInUser = findGroupsForLoggedInUser;
    }

    /**
     * Sets the SecuTransfer signed up event manager
     *
     * @param secutransferUsers the manager to trigger events
     */
    @Autowired
    public void setSecutransferUsers(SecutransferUsers secutransferUsers) {
        this.secutransferUsers = secutransferUsers;
    }

    /**
     * Sets the server event publisher.
     *
     * @param serverEventPublisher the {@link IServerEventPublisher} to set.
     */
    @Autowired
    public void setServerEventPublisher(final IServerEventPublisher serverEventPublisher) {
        this.serverEventPublisher = serverEventPublisher;
    }

    @Autowired
    public void setFindUserByEmail(FindUserByEmail findUserByEmail) {
        this.findUserByEmail = findUserByEmail;
    }

    @Autowired
    public void setFindUserByUuid(FindUserByUuid findUserByUuid) {
        this.findUserByUuid = findUserByUuid;
    }

    @Autowired
    public void setFindUserByUsername(FindUserByUsername findUserByUsername) {
        this.findUserByUsername = findUserByUsername;
    }

    @Autowired
    public void setSaveUser(SaveUser saveUser) {
        this.saveUser = saveUser;
    }

    @Autowired
    public void setAuditAccountChanged(AuditAccountChanged auditAccountChanged) {
        this.auditAccountChanged = auditAccountChanged;
    }

    @Autowired
    public void setInitializeUserObject(InitializeUserObject initializeUserObject) {
        this.initializeUserObject = initializeUserObject;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @MaxLicensedSecuRoomsUsersRelevant
    public void prepareUserObjectForSelfSignUp(IUser user, boolean signUpAnonymous) {
        // A non-empty uuid marks a user that is already persisted, and such users are rejected.
        if (StringUtils.isNotEmpty(user.getUuid())) {
            throw new IllegalArgumentException("User is still persisted so it cannot be prepared for self registration!");
        }

        user.setSamlUser(false);
        user.setLdapUser(false);

        // Only the anonymous path enables the user and sets state 40; otherwise the enabled flag
        // and state are left untouched.
        if (signUpAnonymous) {
            // anonymous sign up: the user gets no e-mails
            user.setSendEmails(false);
            // enabled directly, no activation
            user.setEnabled(true);
            user.setState(40);
        }

        // Replaces any groups the user already holds with the configured self sign-up defaults;
        // the user is not saved here.
        this.removeOldGroupsAndAssignNewGroups(user, this.getDefaultSelfSignUpGroups());
    }

    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public void addUsersToUserGroup(IUserGroup userGroup, List<IUser> users) {
        // Each addition runs inside administeredAccountChanged with false; the callback adds the
        // user to the group and returns it. An empty list does nothing.
        users.forEach(user -> this.auditAccountChanged.administeredAccountChanged(user, false, u -> {
            this.saveUser.addUserToUserGroup(userGroup, u);
            return u;
        }));
    }

    /**
     * Fires a {@link NewUserAccountVerificationEvent} to notify observers about a new user account verification.
     *
     * @param user the newly created user to be verified
     */
    private void fireNewUserAccountVerification(IUser user) {
        // Carries the injected request along with the user to the event's listeners.
        this.serverEventPublisher.publishEvent(new NewUserAccountVerificationEvent(user, this.request));
    }

    /**
     * Resolves a user group by name or UUID. Name takes priority over UUID.
     */
    private IUserGroup resolveGroup(String nameOrUuid) {
        // The name lookup comes first, so when one group's name equals another group's uuid, the
        // group found by name wins; null comes back when neither lookup finds a group.
        IUserGroup group = this.userGroupManager.findUserGroupByName(nameOrUuid);
        if (group == null) {
            group = this.userGroupManager.findUserGroupByUuid(nameOrUuid);
        }
        return group;
    }

    /**
     * Get the configured wildcards for force ldap domains on email addresses.
     *
     * @return the configured wildcards
     */
    public String[] getForceLdapEmailWildcards() {
        // An empty array disables forced LDAP for every address.
        return this.loadConfigService.loadValueStringArray("dravanix.signUp.email.wildcard.force.ldap");
    }

    /**
     * Uses {@link FilenameUtils#wildcardMatch(String, String)} to match the email address with the configured wildcards.
     *
     * @param email the email address of the user
     * @return true if user should be forced to use ldap
     */
    private boolean shouldForceLdap(String email) {
        for (String wildcard : this.getForceLdapEmailWildcards()) {
            if (FilenameUtils.wildcardMatch(email, wildcard)) {
                log.debug("Found force ldap wildcard '{}' for e-mail '{}'", wildcard, LogMaskingUtil.anonymizeEmail(email));
                return true;
            }
        }

        return false;
    }

    /**
     * Method to find all the persisted users
     *
     * @return the list of all users registered on the system
     */
    @Override
    public List<IUser> findAllUsers() {
        // Callers get a read-only view and cannot modify the returned list.
        return Collections.unmodifiableList(this.userRepository.findAll());
    }


    @Override
    public List<IUser> findPageOfUsers(Integer page, Integer count, String orderBy, String sortOrder) {
        PageInformation pageInformation = new PageInformation(page, count, orderBy, sortOrder);
        // The groups the logged-in user has no access to, or only restricted access to, are passed
        // to the repository so the page is filtered for that user.
        Set<IUserGroup> groupsWithoutAccess = this.findGroupsForLoggedInUser.getGroupsLoggedInUserHasNoAccessOn();
        Set<IUserGroup> groupsWithRestrictedAccess = this.findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        return this.userRepository.findAllBy(groupsWithoutAccess, groupsWithRestrictedAccess, pageInformation.toPageRequest());
    }


    @Override
    public List<IUser> findPageOfUsersBySearchPattern(Integer page, Integer count, String orderBy, String sortOrder, String searchPattern) {
        // The paging arguments are turned into a PageRequest in the same way as in
        // findPageOfUsers, and the search adds the same access filtering.
        PageInformation pageInformation = new PageInformation(page, count, orderBy, sortOrder);
        Set<IUserGroup> groupsWithoutAccess = this.findGroupsForLoggedInUser.getGroupsLoggedInUserHasNoAccessOn();
        Set<IUserGroup> groupsWithRestrictedAccess = this.findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        return this.userRepository.findAllBySearchPattern(searchPattern, groupsWithoutAccess, groupsWithRestrictedAccess, pageInformation.toPageRequest());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public boolean disableAccount(final String usernameOrEmail) {
        // An unknown username or address is looked up as null, which the overload below turns into
        // false.
        return this.disableAccount(this.findUserByUsernameOrEmail(usernameOrEmail));
    }

    @Override
    @Transactional
    @MaxLicensedSecuRoomsUsersRelevant
    public boolean disableAccount(final IUser user) {
        boolean actionTaken = false;
        // Returns false for a null user and for the super admin; any other user is disabled and
        // true is returned.
        if (user != null) {
            // The super admin cannot be disabled; the activation key is removed so a disabled
            // account cannot be activated again with it.
            if (!SecurityUtil.isSuperAdmin(user)) {
                user.setEnabled(false);
                // Removing the key and its timestamp means a disabled account cannot be re-enabled
                // through activateUser.
                user.removeProperty(ACTIVATION_KEY_PROPERTY);
                user.removeProperty(ACTIVATION_KEY_CREATED_AT_PROPERTY);
                this.userRepository.save((User) user);

                actionTaken = true;
                log.info("Disabled user [{}]", user.getUuid());
            }
        }

        return actionTaken;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional
    public boolean lockAccount(final IUser user, final Instant lockedUntil, final String reason) {
        // A null deadline throws even when temporary locks are disabled, because this check runs
        // first.
        Objects.requireNonNull(lockedUntil, "lockedUntil");
        // Only lock when temporary locks are enabled and the target is no root administrator.
        if (this.accountLockSettings.isTemporaryLockEnabled() && user instanceof User userAccount
                && !isRootAdministrator(userAccount)) {
            // A deadline that is not in the future would not lock anything.
            if (!lockedUntil.isAfter(Instant.now())) {
                return false;
            }
            // A new lock replaces any stored lock and its reason; the reason is capped at 255 characters.
            userAccount.setLockedUntil(lockedUntil.toEpochMilli());
            // A reason longer than 255 characters is cut to 255 including a trailing "..."; a null
            // reason stays null.
            userAccount.setLockReason(StringUtils.abbreviate(reason, 255));
            this.userRepository.save(userAccount);
            // The audit gets the reason as an enum constant where possible, the lock mode derived
            // from the deadline, and the deadline in milliseconds.
            this.auditAccountLock.locked(userAccount, lockReasonOf(reason), lockModeOf(lockedUntil), lockedUntil.toEpochMilli());
            log.info("Locked user [{}] until {}", userAccount.getUuid(), lockedUntil);
            return true;
        }
        return false;
    }

    private static @Nullable AccountLockReason lockReasonOf(final String reason) {
        try {
            // Enum.valueOf throws IllegalArgumentException for an unknown name and
            // NullPointerException for null, so "TOO_MANY_TRIES" maps only if it is a constant,
            // while "typed by admin" and null both map to null.
            return AccountLockReason.valueOf(reason);
        } catch (IllegalArgumentException | NullPointerException e) {
            return null; // free-text or missing reason that is no enum constant
        }
    }

    private static LockMode lockModeOf(final Instant lockedUntil) {
        // Only a deadline of exactly Long.MAX_VALUE milliseconds, as with
        // Instant.ofEpochMilli(Long.MAX_VALUE), counts as UNTIL_PASSWORD_RESET; any other deadline
        // counts as TEMPORARY.
        return lockedUntil.toEpochMilli() == Long.MAX_VALUE ? LockMode.UNTIL_PASSWORD_RESET : LockMode.TEMPORARY;
    }

    /**
     * Whether the user is the super admin or a root user.
     */
    private static boolean isRootAdministrator(final IUser user) {
        // Either check alone is enough to exclude the user from locking.
        return SecurityUtil.isSuperAdmin(user) || SecurityUtil.isRootUser(user);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Transactional(readOnly = true)
    public boolean isDeactivatedRecipient(String email) {
        // Blank input can't match a user.
        if (StringUtils.isBlank(email)) {
            return false;
        }
        // An address that matches no user counts as not deactivated.
        var user = this.userRepository.findByAddress(email);
        return user != null && user.isDeactivated();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int checkUserState(IUser user) {
        // Returns the stored state number unchanged, with no lookup or checks.
        return user.getState();
    }

    private IUser findUserByUsernameOrEmail(final String usernameOrEmail) {
        // A single repository query that matches the value against both the username and the
        // address.
        return this.userRepository.findByUsernameOrAddress(usernameOrEmail);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int countUsersByLicenseType(int licenseType) {
        // The count is logged at debug level before it is returned.
        int count = userRepository.countByAssignedLicenseType(licenseType);
        log.debug("Found #{} users of license type {}", count, licenseType);
        return count;
    }

    @Override
    public int countSecuRoomsLicensedUsers() {
        return userRepository.countActiveSecuRoomsLicensedUsers();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int countUsersBySearchPattern(String searchPattern) {
        Set<IUserGroup> groupsWithoutAccess = this.findGroupsForLoggedInUser.getGroupsLoggedInUserHasNoAccessOn();
        Set<IUserGroup> groupsWithRestrictedAccess = this.findGroupsForLoggedInUser.getGroupsLoggedInUserHasRestrictedAccessOn();
        // Uses the same access filtering as findPageOfUsersBySearchPattern, so the count agrees
        // with the paged results for the same pattern.
        return this.userRepository.countBySearchPattern(searchPattern, groupsWithoutAccess, groupsWithRestrictedAccess);
    }

    @Override
    public List<IUser> findUserBySearchPattern(String searchPattern, int maxResults) {
        // A null pattern becomes the empty string, and other patterns are lowercased in the root
        // locale so the result does not depend on the server's locale.
        String pattern = searchPattern == null ? "" : StringUtils.toRootLowerCase(searchPattern);
        // Results are limited to the groups configured for recipient autocompletion; the config
        // value is cast directly to String[].
        String[] allowedGroups = (String[]) configManager.findValue("dravanix.recipient.autocompletion.groups");
        // Always the first page of at most maxResults users, ordered by address ascending;
        // PageRequest.of rejects a size below one with IllegalArgumentException.
        PageRequest pageRequest = PageRequest.of(0, maxResults, Sort.by("address").ascending());
        try {
            return this.userRepository.findAllUserBySearchPatternAndUserGroup(pattern, allowedGroups, pageRequest);
        } catch (QueryTimeoutException timeout) {
            // A timed out search returns no results instead of failing.
            log.warn("User search timeout for pattern: '{}', returning empty results",
                    StringUtils.abbreviateMiddle(pattern, "*", 4), timeout);
            // A timed-out query gives the caller an empty list instead of an exception; other
            // failures still propagate.
            return Collections.emptyList();
        }
    }

    private String getDefaultServerLanguage() {
        final String value = this.loadConfigService.loadValueString("dravanix.notification.template.email.language");
        // A missing or blank config value gives the blank language instead of null.
        return StringUtils.isNotBlank(value) ? value : BLANK_LANGUAGE;
    }

    @Autowired
    public void setUserGroupManager(@Qualifier("userGroupManager") IUserGroupManager userGroupManager) {
        this.userGroupManager = userGroupManager;
    }

    @Autowired
    public void setUserRepository(IUserRepository userRepository) {
        this.userRepository = userRepository;
    }

    @Autowired
    public void setLoadConfigService(LoadConfigService loadConfigService) {
        this.loadConfigService = loadConfigService;
    }

    @Autowired
    public void setAccountLockSettings(AccountLockSettings accountLockSettings) {
        this.accountLockSettings = accountLockSettings;
    }

    @Autowired
    public void setAuditAccountLock(AuditAccountLock auditAccountLock) {
        this.auditAccountLock = auditAccountLock;
    }
}
