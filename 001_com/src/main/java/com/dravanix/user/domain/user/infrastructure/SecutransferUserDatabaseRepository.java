/*
 * Loads and stores users for the domain layer, converting between the server's IUser records and
 * the SecutransferUser domain model. Reads go through the user, group, process ticket and submit
 * box repositories, and results are converted by the nested DomainModelMapper, which rejects
 * records whose email, name, group name or roles fail domain validation. State changes arrive as
 * events in trigger, which sends each event type to a handler and publishes the event only after
 * that handler returns. A handler either builds and saves a new User or reloads an existing one.
 * Registration also creates the user's default submit box with a name that is unique in the
 * repository before the user is saved.
 */
package com.dravanix.user.domain.user.infrastructure;

import static io.vavr.API.$;
import static io.vavr.API.Case;
import static io.vavr.API.Match;
import static io.vavr.Predicates.instanceOf;
import static java.util.Optional.ofNullable;
import static java.util.stream.Collectors.toMap;
import static java.util.stream.Collectors.toSet;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.dataroom.domain.assignedaccessrole.model.LicensedActions;
import com.dravanix.dataroom.domain.assignedaccessrole.model.LicensedActionsForUser;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.domain.commons.model.ArgumentRelatedValidationErrors;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.GeneratePassword;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.security.ResolveUser;
import com.dravanix.server.manager.user.AuditAccountCreated;
import com.dravanix.server.model.SubmitBox;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.submit.ISubmitBoxRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.user.domain.group.model.SecutransferUserGroup;
import com.dravanix.user.domain.group.model.SecutransferUserGroupId;
import com.dravanix.user.domain.group.model.SecutransferUserGroupName;
import com.dravanix.user.domain.group.model.SecutransferUserGroupRank;
import com.dravanix.user.domain.group.model.SecutransferUserGroupRole;
import com.dravanix.user.domain.user.model.CreateUser;
import com.dravanix.user.domain.user.model.LicensedActionsForNonExistingUser;
import com.dravanix.user.domain.user.model.LicensedActionsForSecuRoomsUser;
import com.dravanix.user.domain.user.model.SecuTransferUserRegistered;
import com.dravanix.user.domain.user.model.SecuTransferUserRegisteredDueToSavedByAdmin;
import com.dravanix.user.domain.user.model.SecuTransferUserSignedUp;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUserAccountType;
import com.dravanix.user.domain.user.model.SecutransferUserDeleted;
import com.dravanix.user.domain.user.model.SecutransferUserDetail;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserEvent;
import com.dravanix.user.domain.user.model.SecutransferUserFullName;
import com.dravanix.user.domain.user.model.SecutransferUserGroupMember;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUserPasswordChanged;
import com.dravanix.user.domain.user.model.SecutransferUserPublicKeyInformation;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordNotAllowedForRootAccount;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordProcessStarted;
import com.dravanix.user.domain.user.model.SecutransferUserResetPasswordSSONotPossible;
import com.dravanix.user.domain.user.model.SecutransferUserState;
import com.dravanix.user.domain.user.model.SecutransferUsers;
import com.dravanix.util.StringUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates a package-private constructor that takes every final field in declaration
 * order, so adding, removing or reordering a field changes its signature for every caller in the
 * package.
 */
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Log4j2
public class SecutransferUserDatabaseRepository implements SecutransferUsers, LicensedActions {

    /**
     * Largest number of uuids sent in one findDisplayLabelsByUuidIn query; findDetailsById splits
     * bigger id sets into partitions of this size.
     */
    static final int UUID_CHUNK_SIZE = 1000;

    private final ISecurityManager securityManager;
    private final ResolveUser resolveUser;
    private final FindLoggedInUser findLoggedInUser;
    private final GeneratePassword generatePassword;
    private final IUserGroupRepository userGroupRepository;
    private final IUserRepository userRepository;
    private final IProcessTicketRepository processTicketRepository;

    private final DomainEventPublisher domainEventPublisher;
    /**
     * Every read method and every event handler uses this mapper, so each returned
     * SecutransferUser is built the same way.
     */
    private final DomainModelMapper domainModelMapper;
    private final ISubmitBoxRepository submitBoxRepository;
    private final LoadConfigService loadConfigService;

    private final AuditAccountCreated auditAccountCreated;

    /**
     * Empty when findLoggedInUser yields null, otherwise the mapped logged-in user.
     */
    public Optional<SecutransferUser> findCurrentlyAuthenticated() {
        return ofNullable(findLoggedInUser.findLoggedInUser())
                .map(domainModelMapper::map);
    }

    public List<SecutransferUser> findAllByEmail(final Set<SecutransferUserEmail> recipients) {
        // An empty set returns at once, without calling resolveUser.
        if (recipients.isEmpty()) {
            return List.of();
        }

        // Each email is unwrapped to its string, the whole list is resolved in one call, and every
        // returned IUser is mapped in the order resolveUser gives them.
        return resolveUser.resolveUsersByAddressFromDatabaseOrLdap(recipients.stream().map(SecutransferUserEmail::getEmail).toList()).stream().map(domainModelMapper::map).toList();
    }

    public Set<SecutransferUser> findAllById(final Set<SecutransferUserId> secutransferUserIds) {
        // Ids are turned into uuid strings for a single findAllByUuidIn query, and the mapped
        // users are collected into a set.
        return userRepository.findAllByUuidIn(secutransferUserIds.stream().map(SecutransferUserId::getId).map(String::valueOf).collect(toSet())).stream().map(domainModelMapper::map).collect(toSet());
    }

    public Set<SecutransferUserGroupMember> findAllInGroup(final SecutransferUserGroupId groupSecutransferUserId) {
        // Members come from a group-member projection queried by the group's uuid string, and each
        // one keeps its full state.
        return userRepository.findGroupMembersByGroupUuid(groupSecutransferUserId.getId().toString()).stream()
            .map(domainModelMapper::mapGroupMember)
            .collect(toSet());
    }

    /**
     * An empty id set returns an empty map without querying.
     */
    public Map<SecutransferUserId, SecutransferUserDetail> findDetailsById(final Set<SecutransferUserId> secutransferUserIds) {
        if (secutransferUserIds.isEmpty()) {
            return Map.of();
        }

        final var secutransferUserIdStrings = secutransferUserIds.stream().map(SecutransferUserId::getId).map(String::valueOf).toList();

        // ListUtils.partition cuts the list into consecutive sublists of at most UUID_CHUNK_SIZE
        // entries and runs one query per sublist. For example, 2,500 ids give queries of 1,000,
        // 1,000 and 500 uuids, whose rows are merged into one map keyed by id. Collectors.toMap
        // throws IllegalStateException if two returned rows map to the same id.
        return ListUtils.partition(secutransferUserIdStrings, UUID_CHUNK_SIZE).stream()
            .map(userRepository::findDisplayLabelsByUuidIn)
            .flatMap(Collection::stream)
            .map(domainModelMapper::mapDetail)
            .collect(toMap(SecutransferUserDetail::id, detail -> detail));
    }

    @Override
    public Optional<SecutransferUser> findBy(final SecutransferUserId secutransferUserId) {
        // Empty when no stored user has that uuid.
        return ofNullable(userRepository.findByUuid(secutransferUserId.getId().toString())).map(domainModelMapper::map);
    }

    public Optional<SecutransferUser> findBy(final SecutransferUserEmail secutransferUserEmail) {
        return ofNullable(userRepository.findByAddress(secutransferUserEmail.getEmail())).map(domainModelMapper::map);
    }

    @Override
    public boolean existsBy(final SecutransferUserEmail secutransferUserEmail) {
        // Answers from the repository directly, without loading and mapping the user.
        return userRepository.existsByAddress(secutransferUserEmail.getEmail());
    }

    public Optional<SecutransferUser> findBy(final String processTicketId) {
        // Loads the process ticket by its uuid, turns the ticket's user uuid into an id and loads
        // that user. The returned Optional is never empty, because a ticket whose user is missing
        // raises IllegalStateException instead.
        return Optional.of(findBy(SecutransferUserId.from(processTicketRepository.findByUuid(processTicketId).getUserUuid()).get()).orElseThrow(() -> new IllegalStateException("user of processticket does not exist")));
    }

    @Override
    public SecutransferUser findAnonymous() {
        final IUser anonymousUser = SecutransferUserDatabaseRepository.this.userRepository.findByUsername("anonymoususer");
        // A missing anonymous user fails hard with an exception instead of returning null, so
        // callers can rely on a non-null result.
        if (anonymousUser == null) {
            throw new IllegalStateException("Anonymous system user 'anonymoususer' does not exist \u2014 it should have been created at startup");
        }
        return domainModelMapper.map(anonymousUser);
    }

    public boolean isPasswordValid(final String plainPassword) {
        // Delegates the password policy check to the security manager; nothing is stored.
        return securityManager.isPasswordValid(plainPassword);
    }

    public boolean isSysAdmin(final SecutransferUserId secutransferUserSecutransferUserId) {
        // Each of these role checks passes a single role name to hasAnyRoleByUuid, so the answer
        // is whether the user holds exactly that role.
        return userRepository.hasAnyRoleByUuid(secutransferUserSecutransferUserId.getId().toString(), List.of("ROLE_ADMIN"));
    }

    public boolean isUserAdmin(final SecutransferUserId secutransferUserSecutransferUserId) {
        return userRepository.hasAnyRoleByUuid(secutransferUserSecutransferUserId.getId().toString(), List.of("ROLE_USER_ADMIN"));
    }

    public boolean mayManageGroupAccess(final SecutransferUserId secutransferUserSecutransferUserId) {
        return userRepository.hasAnyRoleByUuid(secutransferUserSecutransferUserId.getId().toString(), List.of("ROLE_SECUROOMS_GROUP_MANAGER"));
    }

    @Override
    public LicensedActionsForUser findLicensedActionsForUser(final SecutransferUserId secutransferUserId) {
        final var iUser = userRepository.findByUuid(secutransferUserId.getId().toString());
        // A user id with no stored record still yields a result, the non-existing variant, so
        // callers never receive null.
        return (iUser != null)
                ? LicensedActionsForSecuRoomsUser.from(iUser)
                : LicensedActionsForNonExistingUser.from(secutransferUserId);
    }

    public Map<SecutransferUserId, LicensedActionsForUser> findLicensedActionsForUsers(final Set<SecutransferUserId> secutransferUserIds) {
        if (secutransferUserIds.isEmpty()) {
            return Map.of();
        }

        // All ids are fetched with one query, and the map is then completed in two passes.
        final var secutransferUserIdStrings = secutransferUserIds.stream().map(SecutransferUserId::getId).map(String::valueOf).collect(toSet());
        final var existingAndNonExistingUsers = new HashMap<SecutransferUserId, LicensedActionsForUser>();
        // First pass: each stored user that was found is keyed by the id parsed from its uuid
        // string, which must be a valid UUID or UUID.fromString throws.
        for (final IUser iuser : userRepository.findAllByUuidIn(secutransferUserIdStrings)) {
            existingAndNonExistingUsers.put(SecutransferUserId.from(UUID.fromString(iuser.getUuid())),
                    LicensedActionsForSecuRoomsUser.from(iuser));
        }

        // Second pass: computeIfAbsent adds a non-existing entry only for ids the first pass did
        // not fill, so the map has exactly one entry per requested id. For ids {a, b} where only a
        // is stored, a maps to the SecuRooms variant and b to the non-existing one.
        for (final SecutransferUserId secutransferUserId : secutransferUserIds) {
            existingAndNonExistingUsers.computeIfAbsent(secutransferUserId, LicensedActionsForNonExistingUser::from);
        }
        return existingAndNonExistingUsers;
    }

    @Override
    public SecutransferUser trigger(final SecutransferUserEvent secutransferUserEvent) {
        // vavr's Match uses the first Case whose instanceOf test passes, so an event that is an
        // instance of several listed classes is handled by the earliest one. An event matching no
        // case makes Match throw MatchError before anything is published.
        final SecutransferUser secutransferUser = Match(secutransferUserEvent).of(
                Case($(instanceOf(SecutransferUserDeleted.class)), this::handle),
                Case($(instanceOf(SecuTransferUserSignedUp.class)), this::handle),
                Case($(instanceOf(SecuTransferUserRegisteredDueToSavedByAdmin.class)), this::handle),
                Case($(instanceOf(SecuTransferUserRegistered.class)), this::handle),
                Case($(instanceOf(SecutransferUserResetPasswordProcessStarted.class)), this::handle),
                Case($(instanceOf(SecutransferUserPasswordChanged.class)), this::handle),
                Case($(instanceOf(SecutransferUserResetPasswordSSONotPossible.class)), this::handle),
                Case($(instanceOf(SecutransferUserResetPasswordNotAllowedForRootAccount.class)), this::handle)
        );

        // Publishing comes after the handler, so an event is published only when its handler
        // returned without throwing; a failed lookup or save leaves it unpublished.
        domainEventPublisher.publish(secutransferUserEvent);

        return secutransferUser;
    }

    /**
     * The password, reset, sign-up and saved-by-admin handlers change nothing here; they only
     * reload the stored user so that trigger can return it.
     */
    private SecutransferUser handle(final SecutransferUserResetPasswordSSONotPossible secutransferUserResetPasswordSSONotPossible) {
        return findUserByUuidOrThrowError(secutransferUserResetPasswordSSONotPossible.getSecutransferUserId());
    }

    private SecutransferUser handle(final SecutransferUserResetPasswordNotAllowedForRootAccount resetPasswordNotAllowedForRootAccount) {
        return findUserByUuidOrThrowError(resetPasswordNotAllowedForRootAccount.getSecutransferUserId());
    }

    private SecutransferUser handle(final SecutransferUserPasswordChanged secutransferUserPasswordChanged) {
        return findUserByUuidOrThrowError(secutransferUserPasswordChanged.getSecutransferUserId());
    }

    private SecutransferUser handle(final SecutransferUserResetPasswordProcessStarted secutransferUserResetPasswordProcessStarted) {
        return findUserByUuidOrThrowError(secutransferUserResetPasswordProcessStarted.getSecutransferUserId());
    }

    private SecutransferUser handle(final SecutransferUserDeleted secutransferUserDeleted) {
        // Built entirely from the fields the event carries, with no repository lookup, so the
        // result does not depend on the user row still being present.
        return SecutransferUser.from(secutransferUserDeleted.secutransferUserId(), secutransferUserDeleted.getSecutransferUserEmail(), secutransferUserDeleted.getSecutransferUserFullName(), secutransferUserDeleted.getSecutransferUserState(), secutransferUserDeleted.getSecutransferUserAccountType(), secutransferUserDeleted.getPublicKeyInformation());
    }

    private SecutransferUser handle(final SecuTransferUserSignedUp secuTransferUserSignedUp) {
        return findUserByUuidOrThrowError(secuTransferUserSignedUp.getSecutransferUserId());
    }

    private SecutransferUser findUserByUuidOrThrowError(final UUID userId) {
        // Throws IllegalStateException when no user has the uuid, which also stops trigger before
        // it publishes.
        final var user = ofNullable(userRepository.findByUuid(userId.toString()))
            .orElseThrow(() -> new IllegalStateException("Could not retrieve user with uuid %s that was just signing up!".formatted(userId)));
        return domainModelMapper.map(user);
    }

    private SecutransferUser handle(final SecuTransferUserRegisteredDueToSavedByAdmin secuTransferUserRegisteredDueToSavedByAdmin) {
        return findUserByUuidOrThrowError(secuTransferUserRegisteredDueToSavedByAdmin.getSecutransferUserId());
    }

    private SecutransferUser handle(final SecuTransferUserRegistered secuTransferUserRegistered) {
        final CreateUser.CreateUserInput input = secuTransferUserRegistered.getCreateUserInput();
        // The email is passed as both of the first two constructor arguments; the third is the
        // system-user flag.
        final User user = new User(input.getEMail().getEmail(), input.getEMail().getEmail(), input.isSystemUser());
        // A null full name leaves both the first and the last name null.
        user.setFirstName(input.getFullName() == null ? null : input.getFullName().getFirstName());
        user.setLastName(input.getFullName() == null ? null : input.getFullName().getLastName());
        user.setSystemManagedUser(input.isSystemManagedUser());
        user.setAutomaticallyGenerated(input.isAutomaticallyGenerated());
        // The creation time comes from the event's instant, in epoch milliseconds, not from the
        // clock at save time.
        user.setCreatedDate(secuTransferUserRegistered.getWhen().toEpochMilli());

        final var loggedInUser = findLoggedInUser.findLoggedInUser();
        // createdBy is set only when someone is logged in; otherwise it keeps whatever the User
        // constructor set.
        if (loggedInUser != null) {
            user.setCreatedBy(loggedInUser.getUuid());
        }

        // Every registered user gets a password from the default-policy generator, called with 20,
        // so the mapper's withOwnPasswordSet stays false until a later login.
        securityManager.setPasswordOnUserObject(user, generatePassword.generatePasswordAccordingToDefaultPasswordPolicy(20));
        for (final SecutransferUserGroupId groupId : input.getInGroups()) {
            // Each group id is looked up by its uuid string and added as returned.
            user.addGroup(userGroupRepository.findByUuid(groupId.getId().toString()));
        }
        // Runs before save, so the user is saved with its default submit box already set up.
        setUpAndConfigureSubmitBoxForUser(user);
        userRepository.save(user);

        // The audit entry is written only after save has returned.
        auditAccountCreated.accountCreated(user, input.getCreationSource());

        // After saving, the default box's recipient uuid is set to the user's uuid when it is null
        // or differs. The cast assumes the box is a SubmitBox.
        if (user.getDefaultSubmitBox() != null) {
            final String recipientUuid = user.getDefaultSubmitBox().getRecipientUuid();
            if (recipientUuid == null || !recipientUuid.equals(user.getUuid())) {
                ((SubmitBox) user.getDefaultSubmitBox()).setRecipientUuid(user.getUuid());
            }
        }
        // The saved User object is mapped directly rather than reloaded from the repository.
        return domainModelMapper.map(user);
    }

    private void setUpAndConfigureSubmitBoxForUser(final User user) {
        // The config flag decides whether the box name comes from the email or the username. The
        // unique name is computed before the branches below, even when neither branch uses it.
        final boolean dravanixSubmitboxDefaultNameUseEmail = getDravanixSubmitboxDefaultNameUseEmail();
        final String instanceUniqueSubmitboxName =
                findUniqueSubmitBoxName(dravanixSubmitboxDefaultNameUseEmail ? user.getEmail() : user.getUsername());

        log.debug("Assigning submitbox to user [{}]", user.getUuid());

        // check if new user and if submitbox already exists
        final SubmitBox defaultSubmitBox = (SubmitBox) user.getDefaultSubmitBox();
        // Three cases: a user with no id and no box gets a new box; any user that already has a
        // box only has its blank fields filled; a user with an id but no box is left unchanged.
        if (user.getId() == null && defaultSubmitBox == null) {
            setUpSubmitBoxForNewUser(user, instanceUniqueSubmitboxName);
        } else if (defaultSubmitBox != null) { // submitbox already exists
            final ISubmitBox newStyleSubmitbox = user.getDefaultSubmitBox();
            // A name that is empty or equal to the box's own uuid counts as unset and is replaced
            // by the unique name.
            if (StringUtils.isEmpty(newStyleSubmitbox.getName()) || newStyleSubmitbox.getName().equals(newStyleSubmitbox.getUuid())) {
                user.getDefaultSubmitBox().setName(instanceUniqueSubmitboxName);
            }
            // A missing random url part is generated, and an existing one is kept.
            if (StringUtils.isEmpty(newStyleSubmitbox.getRandomUrlPart())) {
                user.getDefaultSubmitBox().generateRandomUrlPart();
            }
        }
    }

    private String findUniqueSubmitBoxName(final String name) {
        // The name is first passed through convertToAlphaNumeric, then a counter suffix is added
        // until the repository reports the name free. If base and base_1 already exist, base_2 is
        // returned. Each attempt costs one existsByName query.
        final String baseName = StringUtil.convertToAlphaNumeric(name);
        String uniqueName = baseName;
        int i = 0;
        while (submitBoxRepository.existsByName(uniqueName)) {
            uniqueName = baseName + "_" + (++i);
        }
        return uniqueName;
    }

    private boolean getDravanixSubmitboxDefaultNameUseEmail() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.default.name.use.email");
    }

    private boolean getSubmitBoxDefaultEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.default.enabled");
    }

    private void setUpSubmitBoxForNewUser(final User user, final String instanceUniqueSubmitboxName) {
        // A new box takes its enabled flag from configuration and a quota of 0.
        final SubmitBox submitBox = new SubmitBox(user, instanceUniqueSubmitboxName);
        submitBox.setEnabled(getSubmitBoxDefaultEnabled());
        submitBox.setSubmitBoxQuota(0L);
        // Attaching the box makes getDefaultSubmitBox non-null for the recipient check the
        // registration handler runs after save.
        user.setDefaultSubmitBox(submitBox);
    }

    @RequiredArgsConstructor(access = AccessLevel.PACKAGE)
    static class DomainModelMapper {

        public SecutransferUser map(final IUser user) {
            final var secutransferUserId = SecutransferUserId.from(UUID.fromString(user.getUuid()));
            final var secutransferUserEmail = mapEmail(user.getEmail());
            final var secutransferUserFullName = mapFullName(user.getFirstName(), user.getLastName());
            // Each group goes through the private group overload, so one invalid group name or
            // role makes mapping the whole user fail.
            final var secutransferUserGroups = user.getGroups().stream()
                    .map(this::map)
                    .collect(toSet());

            // withOwnPasswordSet is true only when the current login date is above 0 and the
            // forced new password date is 0. A user who has logged in with a force date of 0 gives
            // true; a user who never logged in, or who has a pending forced change, gives false.
            return SecutransferUser.from(secutransferUserId, secutransferUserEmail, secutransferUserFullName, SecutransferUserState.getState(user.getState()), SecutransferUserAccountType.from(user.isSamlUser(), user.isLdapUser()), SecutransferUserPublicKeyInformation.from(user.getPublicKey(), user.getPublicKeyHash()), secutransferUserGroups)
                    .withOwnPasswordSet(user.getCurrentLoginDate() > 0L && user.getForceNewPasswordDate() == 0);
        }

        private SecutransferUserGroup map(final IUserGroup userGroup) {
            final var secutransferUserGroupId = SecutransferUserGroupId.from(UUID.fromString(userGroup.getUuid()));
            final var secutransferUserGroupName = SecutransferUserGroupName.from(userGroup.getName())
                                                                           .getOrElseThrow(errors -> new IllegalArgumentException(
                                                                                   "Could not map group name to domain model, reason(s): %s".formatted(errors.toString())));
            // Roles keep the order the group returns them in, and any one invalid role name aborts
            // the mapping.
            final var secutransferUserGroupRole = userGroup.getRoles().stream()
                                                                      .map(role -> SecutransferUserGroupRole.from(role.getName())
                                                                                                            .getOrElseThrow(errors -> new IllegalArgumentException(
                                                                                                                                            "Could not map role to domain model, reason(s): %s".formatted(errors.toString()))))
                                                                              .toList();

            final var secutransferUserGroupRank = SecutransferUserGroupRank.from(userGroup.getRank());

            return SecutransferUserGroup.from(secutransferUserGroupId, secutransferUserGroupName, secutransferUserGroupRank, secutransferUserGroupRole, userGroup.isFixedGroup(), userGroup.isSystemGroup(), userGroup.isSystemManagedGroup());
        }

        public SecutransferUserDetail mapDetail(final IUserRepository.UserDisplayLabelWithUuid userGroup) {
            final var secutransferUserId = SecutransferUserId.from(UUID.fromString(userGroup.getUuid()));
            final var secutransferUserEmail = mapEmail(userGroup.getAddress());
            final var secutransferUserFullName = mapFullName(userGroup.getFirstName(), userGroup.getLastName());

            // The detail keeps only whether the state counts as registered, not the state itself.
            return SecutransferUserDetail.from(secutransferUserId, secutransferUserEmail, secutransferUserFullName, SecutransferUserState.getState(userGroup.getState()).isRegistered());
        }

        public SecutransferUserGroupMember mapGroupMember(final IUserRepository.GroupMemberView groupMember) {
            // Unlike the detail, a group member keeps its full state.
            return new SecutransferUserGroupMember(
                    SecutransferUserId.from(UUID.fromString(groupMember.getUuid())),
                    mapEmail(groupMember.getAddress()),
                    SecutransferUserState.getState(groupMember.getState())
            );
        }

        private static SecutransferUserEmail mapEmail(final String email) {
            // The validation errors are put into the exception message.
            return SecutransferUserEmail.from(email).getOrElseThrow(errors -> new IllegalArgumentException("Could not map email to user domain model, reason(s): %s".formatted(errors.toString())));
        }

        private static SecutransferUserFullName mapFullName(final String firstName, final String lastName) {
            // First and last name are validated together, and the validation errors are joined
            // with ", " into the exception message.
            return SecutransferUserFullName.from(firstName, lastName).getOrElseThrow(errors -> new IllegalArgumentException(
                    "Could not map full name to user domain model, reason(s): %s".formatted(
                            errors.stream().map(ArgumentRelatedValidationErrors::toString).reduce((prev, next) -> "%s, %s".formatted(prev, next)))));
        }
    }
}
