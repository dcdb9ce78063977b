/*
 * The security manager (bean "securityManager"): saves users and groups together with their
 * passwords, roles and memberships, checks passwords against the configured policies, answers
 * questions about accounts and starts the tickets and mails that go with account changes. Users
 * are saved through SaveUser and passwords hashed with the PasswordEncoder bean. It also loads a
 * user by login name for Spring Security, and logs a session in with a one-time ticket key.
 */
package com.dravanix.server.manager.security;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.dto.UserDTO;
import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IRole;
import com.dravanix.model.ITfaHolder;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.notification.domain.notification.application.NotifyAboutAccountCreatedService;
import com.dravanix.notification.domain.notification.application.NotifyAboutEmailUpdateService;
import com.dravanix.notification.domain.notification.application.NotifyAboutServerSetupSuccessfulService;
import com.dravanix.notification.domain.notification.application.NotifyAboutUserActivationService;
import com.dravanix.notification.domain.notification.application.NotifyAboutUserDataService;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.event.SignUpRequestedEvent;
import com.dravanix.server.manager.event.IServerEventPublisher;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.AccessDescriptor;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.model.process.AuthenticationTicket;
import com.dravanix.server.model.process.SecuFormSubmissionAuthTicket;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.usergroup.audit.UserGroupAudit;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Log4j2
@Component("securityManager")
@RequiredArgsConstructor
public class SecurityManager implements ISecurityManager, UserDetailsService {

    private static final String PASSWORD_POLICY_REGEX = "dravanix.password.policy.regex";
    private static final String SECUPASS_POLICY_REGEX = "dravanix.secupass.policy.regex";
    private static final String ACCOUNT_CLEANUP_GROUP_ENABLED = "dravanix.account.cleanup.group.enabled";
    private static final String USER_ADMIN_RESTRICT_ENABLED = "dravanix.userAdmin.restrict.enabled";
    private static final String SELF_SIGN_UP_GROUPS = "dravanix.signUp.default.group";

    /**
     * The only SecuForm the session of a submission ticket may submit to; TfaLoginCheckingInterceptor
     * reads it to let such a session pass.
     */
    private static final String PERMITTED_SECUFORM_ATTRIBUTE = "dravanix.permitted.secuform.uuid";

    /**
     * What the session of a SecuForm submission ticket may do: no more than a visitor.
     */
    private static final Set<String> SUBMISSION_TICKET_ROLES = Set.of("ROLE_ANONYMOUS");

    private static final String GROUP_ROOT = "GROUP_ROOT";
    private static final String GROUP_GUEST = "GROUP_GUEST";
    private static final String MODULE_SWITCH_SUFFIX = ".enabled";

    @PersistenceContext
    private EntityManager entityManager;

    private final IUserRepository userRepository;
    private final IUserGroupRepository userGroupRepository;
    private final IRoleRepository roleRepository;
    private final PasswordEncoder passwordEncoder;
    private final IConfigManager configManager;
    private final LoadConfigService loadConfigService;
    private final FindLoggedInUser findLoggedInUser;
    private final FindUserByEmail findUserByEmail;
    private final IUserGroupManager userGroupManager;
    private final SaveUser saveUser;
    private final IProcessManager processManager;
    private final AuditAccountChanged auditAccountChanged;
    private final UserGroupAudit userGroupAudit;
    private final NotifyAboutEmailUpdateService notifyAboutEmailUpdateService;
    private final NotifyAboutServerSetupSuccessfulService notifyAboutServerSetupSuccessfulService;
    private final NotifyAboutUserDataService notifyAboutUserDataService;
    private final NotifyAboutAccountCreatedService notifyAboutAccountCreatedService;
    private final NotifyAboutUserActivationService notifyAboutUserActivationService;
    private final IServerEventPublisher serverEventPublisher;

    /**
     * Set lazily: the user manager reaches, through the domain layer, beans that use this one.
     */
    private IUserManager userManager;

    @Autowired
    public void setUserManager(@Lazy IUserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * An authentication ticket logs the session in as its user with the ticket's roles; a
     * SecuForm submission ticket as the form's sender with no more than visitor rights, for that
     * one form. Either ticket is consumed; a ticket past its expiry, of an unknown or disabled
     * user, logs nobody in.
     */
    @Override
    @Transactional
    public boolean authenticateByAuthenticationKey(String authenticationKey, HttpServletRequest request) {
        if (StringUtils.isEmpty(authenticationKey)) {
            return false;
        }
        final long now = System.currentTimeMillis();

        final AuthenticationTicket ticket = findTicketByKey(AuthenticationTicket.class, authenticationKey);
        if (ticket != null) {
            if (now > ticket.getExpirationTimestamp()) {
                log.info("Authentication ticket [{}] of user [{}] has expired", ticket.getUuid(), ticket.getUserUuid());
                return false;
            }
            final User user = findEnabledUser(ticket.getUserUuid());
            if (user == null) {
                return false;
            }
            processManager.consumeAuthenticationTicket(ticket);
            logIn(request, user, ticket.getRoles(), null);
            log.info("Authenticated user [{}] with authentication ticket [{}]", user.getUuid(), ticket.getUuid());
            return true;
        }

        final SecuFormSubmissionAuthTicket submissionTicket = findTicketByKey(SecuFormSubmissionAuthTicket.class, authenticationKey);
        if (submissionTicket != null) {
            if (now > submissionTicket.getExpirationTimestamp()) {
                log.info("Submission ticket for SecuForm [{}] has expired", submissionTicket.getPermittedSecuFormUuid());
                return false;
            }
            final User sender = findEnabledUser(submissionTicket.getSenderUuid());
            if (sender == null) {
                return false;
            }
            processManager.consumeSecuFormSubmissionAuthTicket(submissionTicket);
            logIn(request, sender, SUBMISSION_TICKET_ROLES, submissionTicket.getPermittedSecuFormUuid());
            log.info("Authenticated a submission to SecuForm [{}] as sender [{}]",
                    submissionTicket.getPermittedSecuFormUuid(), sender.getUuid());
            return true;
        }

        log.info("No ticket found for the given authentication key");
        return false;
    }

    private <T> T findTicketByKey(Class<T> ticketClass, String authenticationKey) {
        final List<T> found = entityManager
                .createQuery("select t from " + ticketClass.getSimpleName() + " t where t.authenticationKey = :key", ticketClass)
                .setParameter("key", authenticationKey)
                .getResultList();
        return found.isEmpty() ? null : found.getFirst();
    }

    private User findEnabledUser(String userUuid) {
        final IUser user = userRepository.findByUuid(userUuid);
        if (!(user instanceof User entity) || !entity.isEnabled()) {
            log.info("User [{}] of the ticket does not exist or is disabled", userUuid);
            return null;
        }
        return entity;
    }

    private static void logIn(HttpServletRequest request, User user, Collection<String> roles, String permittedSecuFormUuid) {
        final UserPrincipal principal = new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(), roles,
                user.isEnabled(), user.getSessionRevision());
        final Authentication authentication = UsernamePasswordAuthenticationToken.authenticated(principal, null,
                principal.getAuthorities());
        // A new session id, so an id known before the ticket was redeemed is worth nothing after.
        if (request.getSession(false) != null) {
            request.changeSessionId();
        }
        final HttpSession session = request.getSession(true);
        if (permittedSecuFormUuid == null) {
            session.removeAttribute(PERMITTED_SECUFORM_ATTRIBUTE);
        } else {
            session.setAttribute(PERMITTED_SECUFORM_ATTRIBUTE, permittedSecuFormUuid);
        }
        AuthenticationHelper.setAuthentication(authentication, session);
    }

    /**
     * A module role depends on the modules its config group is conditional on ("<module>.enabled")
     * that exist as roles; any other role depends on none.
     */
    @Override
    public boolean checkRoleDependenciesFulfilled(IUserGroup group, String roleName) {
        final IPropertyGroupDefinition definition = configManager.getConfigDefinition()
                .getPropertyGroupDefinitionsAsMap().get(roleName);
        if (definition == null) {
            return true;
        }
        return definition.getConditionalOn().stream()
                .filter(condition -> condition.endsWith(MODULE_SWITCH_SUFFIX))
                .map(condition -> StringUtils.removeEnd(condition, MODULE_SWITCH_SUFFIX))
                .filter(module -> roleRepository.findByAuthority(module) != null)
                .allMatch(group::isMemberOfRole);
    }

    /**
     * The account's own two-factor obligation, read from the stored user when the given one does
     * not carry it.
     */
    @Override
    public boolean checkTfaObligationForUser(IUser user) {
        if (user == null) {
            return false;
        }
        if (user instanceof ITfaHolder holder) {
            return holder.isTfaObligated();
        }
        final IUser stored = user.getUuid() == null ? null : userRepository.findByUuid(user.getUuid());
        return stored instanceof ITfaHolder holder && holder.isTfaObligated();
    }

    @Override
    public boolean checkValueMatchesCurrentPasswordOfUser(String value, String userUuid) {
        if (value == null || userUuid == null) {
            return false;
        }
        final IUser user = userRepository.findByUuid(userUuid);
        if (!(user instanceof User entity) || StringUtils.isEmpty(entity.getPasswordHash())) {
            return false;
        }
        try {
            return passwordEncoder.matches(value, entity.getPasswordHash());
        } catch (IllegalArgumentException e) {
            // A stored value the encoder does not know, such as a placeholder, matches nothing.
            return false;
        }
    }

    /**
     * The mail goes to the new address in the user's language; the ticket carries the address.
     */
    @Override
    @Transactional
    public void createAndSendEmailUpdateTicket(IUser user, String newEmail) {
        Assert.notNull(user, "A user must be given");
        Assert.notNullOrEmpty(newEmail, "A new e-mail address must be given");
        final String address = normalize(newEmail);
        if (isEmailAddressAlreadyInUse(address)) {
            throw new IllegalArgumentException("The e-mail address " + LogMaskingUtil.anonymizeEmail(address) + " is already in use");
        }
        final IProcessTicket ticket = processManager.createEmailUpdateTicket(user, address);

        final UserDTO recipient = new UserDTO();
        recipient.setUuid(user.getUuid());
        recipient.setUsername(user.getUsername());
        recipient.setAddress(address);
        recipient.setLanguage(user.getLanguage());
        notifyAboutEmailUpdateService.notifyAboutEmailUpdate(recipient, ticket.getUuid());
        log.info("Sent e-mail update ticket [{}] of user [{}]", ticket.getUuid(), user.getUuid());
    }

    @Override
    @Transactional
    public void createPasswordResetTicketAndSendServerSuccessfulNotification(String email) {
        final User user = findUserByEmail.findUserByEmail(normalize(email));
        Assert.notNull(user, "No user has the e-mail address " + LogMaskingUtil.anonymizeEmail(email));
        final IProcessTicket ticket = processManager.createPasswordResetTicket(user);
        notifyAboutServerSetupSuccessfulService.notifyAboutServerSetupSuccess(user, ticket.getUuid());
    }

    /**
     * Only a group the server manages itself (such as the S/MIME group) is deleted here.
     */
    @Override
    @Transactional
    public void deleteSystemManagedUserGroup(String userGroupUuid) {
        final UserGroup group = requireGroup(userGroupUuid);
        if (!group.isSystemManagedGroup()) {
            throw new IllegalArgumentException("User group [" + userGroupUuid + "] is not managed by the system");
        }
        delete(group);
    }

    /**
     * Groups created with the server or managed by it cannot be deleted. The members lose the
     * membership first; a member left without any group becomes a guest.
     */
    @Override
    @Transactional
    public void deleteUserGroup(String userGroupUuid) {
        final UserGroup group = requireGroup(userGroupUuid);
        if (group.isFixedGroup() || group.isSystemGroup() || group.isSystemManagedGroup()) {
            throw new IllegalArgumentException("User group [" + userGroupUuid + "] belongs to the server and cannot be deleted");
        }
        delete(group);
    }

    private void delete(UserGroup group) {
        for (IUser member : userRepository.findAllByGroupsNameEquals(group.getName())) {
            member.removeGroup(group);
            final IUser saved = saveUser.saveUser(member);
            saveUser.publishUserRemovedFromGroupEvent(saved, group);
        }
        userGroupAudit.deleted(group);
        group.release();
        userGroupRepository.delete(group);
        log.info("Deleted user group [{}]", group.getUuid());
    }

    /**
     * Access keys of the user that were encrypted for another public key than the current one,
     * oldest first. The offset is the index of the first key; a limit of 0 or less means all.
     */
    @Override
    @Transactional(readOnly = true)
    public List<IAccessDescriptor> findOldAccessKeysForUser(String userUuid, String currentPublicKeyHash, int offset, int limit) {
        final String otherKeyPair = currentPublicKeyHash == null ? "" : " and ad.publicKeyHash <> :publicKeyHash";
        final TypedQuery<AccessDescriptor> query = entityManager.createQuery(
                "select ad from AccessDescriptor ad where ad.userUuid = :userUuid"
                        + " and ad.accessKey is not null and ad.publicKeyHash is not null" + otherKeyPair
                        + " order by ad.id", AccessDescriptor.class)
                .setParameter("userUuid", userUuid)
                .setFirstResult(Math.max(offset, 0));
        if (currentPublicKeyHash != null) {
            query.setParameter("publicKeyHash", currentPublicKeyHash);
        }
        if (limit > 0) {
            query.setMaxResults(limit);
        }
        return new ArrayList<>(query.getResultList());
    }

    /**
     * Recipients of the share who must confirm a code by SMS but have no phone number yet.
     */
    @Override
    public List<IUser> findRecipientsWhoRequireTfaForDeliveryShare(String deliveryShareUuid) {
        return userRepository.findTfaObligatedRecipientsWithoutPhoneByShareUuid(deliveryShareUuid);
    }

    /**
     * Recipients of the logged-in user's deliveries who must confirm a code by SMS but have no
     * phone number yet; none when nobody is logged in.
     */
    @Override
    public List<IUser> findRecipientsWhoRequireTfaForLoggedInUser() {
        return findLoggedInUser.findLoggedInUserUuid()
                .map(userRepository::findTfaObligatedRecipientsWithoutPhoneByCreatedBy)
                .orElse(List.of());
    }

    /**
     * Members of the group whose address or username contains the pattern, by address.
     */
    @Override
    public List<? extends IUser> findUsersByUserGroupSearchByPattern(IUserGroup userGroup, String searchPattern) {
        if (userGroup == null || userGroup.getUuid() == null) {
            return List.of();
        }
        final String pattern = StringUtils.trimToEmpty(searchPattern).toLowerCase(Locale.ROOT);
        return userRepository.findAllUserBySearchPatternAndUserGroup(pattern, new String[]{userGroup.getUuid()},
                Pageable.unpaged(Sort.by("address")));
    }

    @Override
    public String getLoggedInUsername() {
        final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()) {
            return null;
        }
        // A user entity's name is its display label, so the login name is taken from the details.
        if (authentication.getPrincipal() instanceof UserDetails details) {
            return details.getUsername();
        }
        return authentication.getName();
    }

    @Override
    public String getPasswordRegex() {
        return configManager.findValueString(PASSWORD_POLICY_REGEX);
    }

    @Override
    public String getSecuPassRegex() {
        return configManager.findValueString(SECUPASS_POLICY_REGEX);
    }

    /**
     * Whether a group of the user restricts its user administrators to the groups it names.
     */
    @Override
    public boolean hasRestrictedAccessOnUserGroups(IUser user) {
        return user != null && isTrue(configManager.findValueOnPropertyHolder(USER_ADMIN_RESTRICT_ENABLED, user));
    }

    @Override
    public boolean isAccountCleanupEnabled() {
        return userGroupRepository.findAll().stream()
                .anyMatch(group -> isTrue(configManager.findValueOnPropertyProvider(ACCOUNT_CLEANUP_GROUP_ENABLED, group)));
    }

    /**
     * The identifier may be a user's uuid, username or e-mail address; an unknown one is no
     * end-to-end account.
     */
    @Override
    public boolean isE2EAccount(String userIdentifier) {
        if (StringUtils.isBlank(userIdentifier)) {
            return false;
        }
        final String login = normalize(userIdentifier);
        return userRepository.findE2eEnabledByUuid(userIdentifier)
                .or(() -> userRepository.findE2eEnabledByUsername(login))
                .or(() -> userRepository.findE2eEnabledByAddress(login))
                .orElse(false);
    }

    @Override
    public boolean isEmailAddressAlreadyInUse(String emailAddress) {
        return StringUtils.isNotBlank(emailAddress) && userRepository.existsByAddress(normalize(emailAddress));
    }

    /**
     * Forced once the date set for the user has come; never for accounts whose password lives
     * in a directory or identity provider.
     */
    @Override
    public boolean isForcedToSetNewPassword(IUser user) {
        if (user == null || user.isLdapUser() || user.isSamlUser()) {
            return false;
        }
        final long forceNewPasswordDate = user.getForceNewPasswordDate();
        return forceNewPasswordDate > 0L && forceNewPasswordDate <= System.currentTimeMillis();
    }

    /**
     * The login name may be a username or an e-mail address; an unknown one is no LDAP user.
     */
    @Override
    public boolean isLDAPUser(String username) {
        if (StringUtils.isBlank(username)) {
            return false;
        }
        final String login = normalize(username);
        return userRepository.findIsLdapUserByUsername(login).orElseGet(() -> {
            final IUser byAddress = userRepository.findByAddress(login);
            return byAddress != null && byAddress.isLdapUser();
        });
    }

    /**
     * An empty password is never valid; with no policy configured any other is.
     */
    @Override
    public boolean isPasswordValid(String password) {
        if (StringUtils.isEmpty(password)) {
            return false;
        }
        final String regex = getPasswordRegex();
        return StringUtils.isEmpty(regex) || Pattern.matches(regex, password);
    }

    @Override
    public boolean isUsernameAlreadyInUse(String username) {
        return StringUtils.isNotBlank(username) && userRepository.existsByUsername(normalize(username));
    }

    /**
     * Self sign-up: the user joins the configured sign-up groups. An anonymous sign-up is active
     * at once and gets no mails; any other gets an activation key and the activation mail. Either
     * way the new account is announced as a SignUpRequestedEvent.
     */
    @Override
    @Transactional
    public void registerNewUser(IUser user, String password, boolean anonymous) {
        Assert.notNull(user, "A user must be given");
        Assert.notNullOrEmpty(password, "A password must be given");
        if (isEmailAddressAlreadyInUse(user.getEmail()) || isUsernameAlreadyInUse(user.getUsername())) {
            throw new IllegalArgumentException("An account with this username or e-mail address already exists");
        }
        // UserManager.prepareUserObjectForSelfSignUp refuses every entity, since entities carry
        // their uuid from construction; its rules are applied here.
        user.setSamlUser(false);
        user.setLdapUser(false);
        if (anonymous) {
            user.setSendEmails(false);
            user.setEnabled(true);
            user.setState(IUser.STATE_ACTIVATED);
        }
        user.removeAllGroups();
        findSelfSignUpGroups().forEach(user::addGroup);
        setPasswordOnUserObject(user, password);

        if (anonymous) {
            saveUser.saveUser(user, true);
        } else {
            // Stores the key with the user and saves it.
            userManager.setActivationKeyInUser(user);
            notifyAboutUserActivationService.notifyAboutUserActivation(user);
        }
        serverEventPublisher.publishEvent(new SignUpRequestedEvent(user));
        log.info("Registered user [{}] by self sign-up", user.getUuid());
    }

    /**
     * The configured sign-up groups (by name or uuid) that exist, else the guest group.
     */
    private List<IUserGroup> findSelfSignUpGroups() {
        final List<IUserGroup> groups = new ArrayList<>();
        for (String identifier : loadConfigService.loadValueStringArray(SELF_SIGN_UP_GROUPS)) {
            final IUserGroup group = StringUtils.isEmpty(identifier) ? null : userGroupManager.findUserGroupByIdentifier(identifier);
            if (group != null) {
                groups.add(group);
            }
        }
        if (groups.isEmpty()) {
            final IUserGroup guests = userGroupManager.findUserGroupByName(GROUP_GUEST);
            if (guests != null) {
                groups.add(guests);
            }
        }
        return groups;
    }

    @Override
    @Transactional
    public void removeUserFromUserGroup(IUserGroup userGroup, IUser user) {
        if (!user.getGroups().contains(userGroup)) {
            return;
        }
        user.removeGroup(userGroup);
        final IUser saved = saveUser.saveUser(user);
        saveUser.publishUserRemovedFromGroupEvent(saved, userGroup);
    }

    @Override
    @Transactional
    public void removeUsersFromUserGroup(IUserGroup userGroup, List<? extends IUser> users) {
        users.forEach(user -> removeUserFromUserGroup(userGroup, user));
    }

    /**
     * Clears the user's key pair, key hash and SecuPass salt and switches end-to-end encryption
     * off, so a new key pair can be registered. Access keys made for the old pair are kept.
     */
    @Override
    @Transactional
    public void resetKeyPairOfUser(String userUuid) {
        final User user = requireUser(userUuid);
        user.resetEncryptionKeys();
        saveUser.saveUser(user, false);
        log.info("Reset the key pair of user [{}]", userUuid);
    }

    @Override
    @Transactional
    public void savePhoneForUser(IUser user, String phone) {
        final User entity = toEntity(user);
        entity.setPhone(phone);
        saveUser.saveUser(entity, false);
        auditAccountChanged.phoneNumberChanged(entity);
    }

    /**
     * A new group is placed behind all others.
     */
    @Override
    @Transactional
    public IUserGroup saveUserGroup(IUserGroup userGroup) {
        final UserGroup group = (UserGroup) userGroup;
        final boolean isNew = group.getId() == null;
        if (isNew) {
            group.setRank(nextRank());
        }
        final UserGroup saved = userGroupRepository.save(group);
        if (isNew) {
            userGroupAudit.created(saved);
            log.info("Created user group [{}]", saved.getUuid());
        }
        return saved;
    }

    /**
     * The roles are taken as stored by their names. When an existing group's roles change, the
     * sessions of its members are revoked, so nobody keeps rights the group no longer grants.
     *
     * @throws IllegalArgumentException when a role does not exist
     */
    @Override
    @Transactional
    public IUserGroup saveUserGroup(IUserGroup userGroup, Set<? extends IRole> roles) {
        final UserGroup group = (UserGroup) userGroup;
        final Set<IRole> storedRoles = new HashSet<>();
        for (IRole role : roles) {
            final IRole stored = roleRepository.findByAuthority(role.getName());
            if (stored == null) {
                throw new IllegalArgumentException("Role [" + role.getName() + "] does not exist");
            }
            storedRoles.add(stored);
        }
        final boolean isNew = group.getId() == null;
        final boolean rolesChanged = !new HashSet<>(group.getRoles()).equals(storedRoles);
        // Changed in place, so the stored collection stays the one Hibernate tracks.
        group.getRoles().retainAll(storedRoles);
        group.getRoles().addAll(storedRoles);
        final IUserGroup saved = saveUserGroup(group);
        if (!isNew && rolesChanged) {
            final int revoked = userRepository.revokeSessionsOfGroupMembers(List.of(saved.getUuid()), UUID.randomUUID().toString());
            log.info("Roles of user group [{}] changed, revoked the sessions of {} members", saved.getUuid(), revoked);
        }
        return saved;
    }

    @Override
    @Transactional
    public IUser saveUserInitiatedByAdmin(IUser user) {
        givePlaceholderPasswordToNewUser(user);
        return saveUser.saveUser(user);
    }

    @Override
    @Transactional
    public IUser saveUserInitiatedByAdmin(IUser user, boolean makeSureAGroupIsAssigned) {
        givePlaceholderPasswordToNewUser(user);
        return saveUser.saveUser(user, makeSureAGroupIsAssigned);
    }

    /**
     * An empty password leaves the current one.
     */
    @Override
    @Transactional
    public IUser saveUserInitiatedByAdminWithNewPassword(IUser user, String newPassword) {
        return saveUserInitiatedByAdminWithNewPassword(user, newPassword, true);
    }

    @Override
    @Transactional
    public IUser saveUserInitiatedByAdminWithNewPassword(IUser user, String newPassword, boolean makeSureAGroupIsAssigned) {
        if (StringUtils.isNotEmpty(newPassword)) {
            setPasswordOnUserObject(user, newPassword);
        }
        givePlaceholderPasswordToNewUser(user);
        return saveUser.saveUser(user, makeSureAGroupIsAssigned);
    }

    /**
     * A new account an administrator gave no password gets a random placeholder hash, which no
     * password matches, until its owner chooses one (e.g. through the link of the account data
     * mail).
     */
    private static void givePlaceholderPasswordToNewUser(IUser user) {
        if (user instanceof User entity && entity.getId() == null && StringUtils.isEmpty(entity.getPasswordHash())) {
            entity.setPasswordHash(UUID.randomUUID().toString());
        }
    }

    /**
     * The user's own new password; it also ends a forced password change. An empty password
     * leaves the current one.
     */
    @Override
    @Transactional
    public IUser saveUserWithNewPassword(IUser user, String newPassword) {
        if (StringUtils.isNotEmpty(newPassword)) {
            setPasswordOnUserObject(user, newPassword);
            user.setForceNewPasswordDate(0L);
        }
        return saveUser.saveUser(user);
    }

    @Override
    public void sendUserCreatedNotificationToLoggedInUser() {
        final IUser user = findLoggedInUser.findLoggedInUser();
        if (user == null) {
            log.warn("Nobody is logged in, no account-created notification is sent");
            return;
        }
        notifyAboutAccountCreatedService.notifyAboutAccountCreated(user);
    }

    /**
     * The account data with a link to choose a password; an open password reset ticket with
     * enough time left is reused.
     */
    @Override
    @Transactional
    public void sendUserDataNotification(IUser user) {
        final User entity = toEntity(user);
        final IProcessTicket ticket = processManager.findOrCreatePasswordResetTicket(entity);
        notifyAboutUserDataService.notifyAboutUserData(entity, ticket.getUuid(), ticket.getExpirationTimestamp());
        log.info("Sent the account data to user [{}]", entity.getUuid());
    }

    @Override
    @Transactional
    public void setForceNewPasswordDateOnUserAndSave(IUser user, long date) {
        user.setForceNewPasswordDate(date);
        saveUser.saveUser(user, false);
    }

    @Override
    @Transactional
    public IUser setLanguageOnUser(IUser user, String language) {
        userManager.updateLanguageOfUser(user, language);
        return saveUser.saveUser(user, false);
    }

    @Override
    public void setPasswordOnUserObject(IUser user, String password) {
        Assert.notNull(password, "A password must be given");
        user.setPasswordHash(passwordEncoder.encode(password));
    }

    /**
     * The super user is the root administrator set up with the server; it is created in the root
     * group when there is none yet. Its e-mail address is also its username. An empty password
     * leaves the current one.
     */
    @Override
    @Transactional
    public void updateSuperUser(String emailAddress, String password) {
        Assert.notNullOrEmpty(emailAddress, "An e-mail address must be given");
        final String address = normalize(emailAddress);
        final List<User> superUsers = entityManager
                .createQuery("select u from User u where u.superUser = true order by u.id", User.class)
                .getResultList();
        User superUser = superUsers.isEmpty() ? null : superUsers.getFirst();

        final IUser holder = userRepository.findByUsernameOrAddress(address);
        if (holder != null && (superUser == null || !Objects.equals(holder.getUuid(), superUser.getUuid()))) {
            throw new IllegalArgumentException("The e-mail address " + LogMaskingUtil.anonymizeEmail(address)
                    + " belongs to another account");
        }

        if (superUser == null) {
            Assert.notNullOrEmpty(password, "A password must be given for a new super user");
            final IUserGroup rootGroup = userGroupManager.findUserGroupByName(GROUP_ROOT);
            Assert.notNull(rootGroup, "The group " + GROUP_ROOT + " does not exist");
            superUser = new User(address, address);
            superUser.setSuperUser(true);
            superUser.setState(IUser.STATE_ACTIVATED);
            superUser.addGroup(rootGroup);
        } else {
            superUser.setEmail(address);
            superUser.setUsername(address);
        }
        if (StringUtils.isNotEmpty(password)) {
            setPasswordOnUserObject(superUser, password);
        }
        saveUser.saveUser(superUser, false);
        log.info("Updated super user [{}]", superUser.getUuid());
    }

    /**
     * Places the moved group directly behind the previous one, or first when no previous group is
     * given, and numbers all groups anew from 0.
     */
    @Override
    @Transactional
    public void updateUserGroupRanks(String previousUserGroupUuid, String movedUserGroupUuid) {
        final UserGroup moved = requireGroup(movedUserGroupUuid);
        final int oldRank = moved.getRank();
        final List<UserGroup> ordered = new ArrayList<>(userGroupRepository.findAll(Sort.by(Sort.Direction.ASC, "rank")));
        ordered.remove(moved);
        int position = 0;
        if (StringUtils.isNotEmpty(previousUserGroupUuid)) {
            position = ordered.indexOf(requireGroup(previousUserGroupUuid)) + 1;
        }
        ordered.add(position, moved);
        for (int rank = 0; rank < ordered.size(); rank++) {
            final UserGroup group = ordered.get(rank);
            if (group.getRank() != rank) {
                group.setRank(rank);
                userGroupRepository.save(group);
            }
        }
        if (moved.getRank() != oldRank) {
            userGroupAudit.rankChanged(moved, oldRank);
        }
    }

    /**
     * Only the logged-in user may change its own username and password this way. An empty
     * password leaves the current one.
     */
    @Override
    @Transactional
    public void updateUsernameAndPasswordOfLoggedInUser(IUser user, String newPassword) {
        final IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        if (!(loggedInUser instanceof User entity) || user == null || !Objects.equals(entity.getUuid(), user.getUuid())) {
            throw new AccessDeniedException("Only the logged-in user may change its own username and password");
        }
        final String username = normalize(user.getUsername());
        if (!Objects.equals(username, entity.getUsername()) && isUsernameAlreadyInUse(username)) {
            throw new IllegalArgumentException("The username is already in use");
        }
        entity.setUsername(username);
        if (StringUtils.isNotEmpty(newPassword)) {
            setPasswordOnUserObject(entity, newPassword);
            entity.setForceNewPasswordDate(0L);
        }
        saveUser.saveUser(entity, false);
    }

    /**
     * The user of this username or e-mail address, wrapped for Spring Security.
     *
     * @throws UsernameNotFoundException when no user has it
     */
    @Override
    @Transactional(readOnly = true)
    public UserDetails loadUserByUsername(String username) {
        final String login = normalize(username);
        IUser user = login == null ? null : userRepository.findByUsername(login);
        if (user == null && login != null) {
            user = userRepository.findByAddress(login);
        }
        if (!(user instanceof User entity)) {
            throw new UsernameNotFoundException("No user has this login name");
        }
        return new UserDetailsWrapper(entity);
    }

    private User requireUser(String userUuid) {
        final IUser user = userRepository.findByUuid(userUuid);
        if (!(user instanceof User entity)) {
            throw new IllegalArgumentException("User [" + userUuid + "] does not exist");
        }
        return entity;
    }

    private User toEntity(IUser user) {
        Assert.notNull(user, "A user must be given");
        return user instanceof User entity ? entity : requireUser(user.getUuid());
    }

    private UserGroup requireGroup(String userGroupUuid) {
        final UserGroup group = userGroupRepository.findByUuid(userGroupUuid);
        if (group == null) {
            throw new IllegalArgumentException("User group [" + userGroupUuid + "] does not exist");
        }
        return group;
    }

    private int nextRank() {
        return userGroupRepository.findAll().stream()
                .mapToInt(UserGroup::getRank)
                .max()
                .orElse(-1) + 1;
    }

    /**
     * Usernames and addresses are stored trimmed and lowercased.
     */
    private static String normalize(String value) {
        return StringUtils.lowerCase(StringUtils.trim(value));
    }

    private static boolean isTrue(Serializable value) {
        return value instanceof Boolean flag ? flag : Boolean.parseBoolean(String.valueOf(value));
    }
}
