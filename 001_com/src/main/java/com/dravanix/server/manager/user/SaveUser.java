/*
 * Completes, validates and persists user entities, and manages their group memberships. Every save
 * goes through the three-argument saveUser. It rejects edits to the persisted anonymous user and
 * empty usernames or emails, stops non-admin actors from granting ROLE_ADMIN, and optionally
 * ensures the guest group. It then creates or repairs the default submit box under a unique name,
 * stamps creation data, saves, audits new accounts, and aligns the box's recipient UUID.
 * Membership changes publish domain events and administrative audit entries, and these need
 * persisted UUIDs. The mutable default quota is shared by every new submit box.
 */
package com.dravanix.server.manager.user;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.domain.commons.infrastructure.DomainEventPublisher;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.authentication.IAuthenticationRetriever;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.SubmitBox;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.submit.ISubmitBoxRepository;
import com.dravanix.server.persistence.user.IRoleRepository;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.AdministrativeChangeAudit;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.service.CreationAwareService;
import com.dravanix.state.domain.license.infrastructure.MaxLicensedSecuRoomsUsersRelevant;
import com.dravanix.user.domain.group.model.SecutransferUserGroupId;
import com.dravanix.user.domain.user.model.AccountCreationSource;
import com.dravanix.user.domain.user.model.SecutransferUserAddedToUserGroup;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.user.domain.user.model.SecutransferUserRemovedFromUserGroup;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.SecurityUtil;
import com.dravanix.util.StringUtil;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.Nullable;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@RequiredArgsConstructor
@Log4j2
public class SaveUser {

  private final CreationAwareService creationAwareService;
  private final IUserRepository userRepository;
  private final IRoleRepository roleRepository;
  private final IUserGroupManager userGroupManager;
  private final DomainEventPublisher domainEventPublisher;
  private final ISubmitBoxRepository submitBoxRepository;
  private final LoadConfigService loadConfigService;
  private final IAuthenticationRetriever authenticationRetriever;
  private final AuditAccountCreated auditAccountCreated;
  /**
   * Not final, so the Lombok constructor leaves it out. It stays 0 until setSubmitBoxDefaultQuota
   * is called, and each new submit box takes the value current at save time.
   */
  private long submitBoxDefaultQuota;

  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  /**
   * Saves a user object and automatically makes sure that a group is assigned to the user
   *
   * @param toSave
   * @return The saved user object
   */
  public IUser saveUser(final IUser toSave) {
    // Delegates with group assignment switched on and no creation source, so a new user saved this
    // way is audited with a null source.
    return saveUser(toSave, true);
  }

  /**
   * Saves a user object
   *
   * @param toSave
   * @param makeSureAGroupIsAssigned determines if it is ensured that the user is assigned to a group. If the user does
   *                                 not have a group the guest group is automatically assigned
   * @return The saved user object
   */
  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public IUser saveUser(final IUser toSave, final boolean makeSureAGroupIsAssigned) {
    // A null creation source is passed on, so account-creation auditing receives null for users
    // saved through this overload.
    return saveUser(toSave, makeSureAGroupIsAssigned, null);
  }

  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  /**
   * Saves a user object and audits the account creation if the user is new.
   */
  public IUser saveUser(final IUser toSave, final boolean makeSureAGroupIsAssigned, @Nullable final AccountCreationSource creationSource) {
    // Any IUser that is not a User throws ClassCastException here, before any validation.
    final User user = (User) toSave;

    // Only a persisted user (non-null id) with the anonymous email is refused. A first save that
    // creates that user still passes.
    if (user.getId() != null &&
        "anonymous@localhost.com".equals(user.getEmail())) {
      throw new IllegalStateException("Anonymous user [" + user.getUuid() + "] must not be modified.");
    }

    // fail-fast pattern: abort if username or email address is not set
    if (StringUtils.isEmpty(user.getUsername())) { throw new IllegalArgumentException("Username of user may not be null or empty!"); }

    // StringUtils.isEmpty rejects null and zero-length values but accepts whitespace-only ones,
    // for both the username and the email check.
    if (StringUtils.isEmpty(user.getEmail())) { throw new IllegalArgumentException("Email address of user may not be null or empty!"); }

    log.debug("Saving user [{}]", LogMaskingUtil.anonymizeEmail(toSave.getEmail()));

    // Runs before the guest group is added, so the admin check sees only the roles the caller set
    // on the user.
    checkForGrantAdminAuthorityToUser(user);

    // With false, a user without groups is saved with none.
    if (makeSureAGroupIsAssigned) {
      log.debug("Assigning required roles for user [{}]", user.getUuid());
      assignRequiredAuthoritiesToUser(user);
    }

    // Runs before the repository save, so a new or repaired default box is already on the entity
    // when it is saved.
    setUpAndConfigureSubmitBoxForUser(user);

    creationAwareService.setCreationData(user);

    // Read before the save, so the audit decision reflects whether the user arrived without an id.
    final boolean isNew = user.getId() == null;
    userRepository.save(user);
    if (isNew) {
      auditAccountCreated.accountCreated(user, creationSource);
    }

    // Runs after the save, using the user's UUID as it stands then. A box whose recipient is null
    // or some other UUID is pointed at this user, and a matching one is left untouched.
    if (user.getDefaultSubmitBox() != null) {
      final var defaultSubmitBoxRecipientUuid = user.getDefaultSubmitBox().getRecipientUuid();
      if (defaultSubmitBoxRecipientUuid == null || !defaultSubmitBoxRecipientUuid.equals(user.getUuid())) {
        ((SubmitBox) user.getDefaultSubmitBox()).setRecipientUuid(user.getUuid());
      }
    }

    return user;
  }

  @Transactional
  public List<User> saveUsers(List<User> users) {
    // Each element goes through the one-argument overload, so guests are assigned and no creation
    // source is passed. Stream.toList returns an unmodifiable list.
    return users.stream().map(this::saveUser).map(User.class::cast).toList();
  }

  /**
   * Adds the user to the given group, publishes the matching {@code SecutransferUserAddedToUserGroup} event through
   * {@link #publishUserAddedToGroupEvent(IUser, IUserGroup)} and logs who made the assignment.
   * Does nothing if the user is already a member of the group.
   */
  @Transactional
  @MaxLicensedSecuRoomsUsersRelevant
  public void addUserToUserGroup(final IUserGroup userGroup, final IUser user) {
    // An anonymous user may only ever join GROUP_ANONYMOUS. Any other group throws before the
    // membership is touched.
    if (SecurityUtil.isAnonymousUser(user) && !"GROUP_ANONYMOUS".equals(userGroup.getName())) {
      throw new IllegalStateException("Anonymous user must not be added to a group other than the anonymous group.");
    }

    // Membership is checked with contains on the user's groups, so it depends on IUserGroup
    // equality. An existing member gets no event and no log line.
    if (user.getGroups().contains(userGroup)) { return; }

    user.addGroup(userGroup);
    // The group is added before the event is published. If either UUID is null,
    // requirePersistedUuid throws after the in-memory add has already happened.
    publishUserAddedToGroupEvent(user, userGroup);

    // A failure to resolve the actor never aborts the assignment. It only switches the log line to
    // the unknown-user form.
    var executorUuidOptional = retrieveExecutorUuidForAudit();
    if (executorUuidOptional.isPresent()) {
      log.info("User [{}] assigned group [{}] to user [{}]",
          executorUuidOptional.get(), userGroup.getUuid(), user.getUuid());
    } else {
      log.info("An unknown user assigned group [{}] to user [{}]", userGroup.getUuid(), user.getUuid());
    }
  }

  /**
   * Emits {@code SecutransferUserAddedToUserGroup} for the given user and group and records the membership change
   * in the administrative change audit.
   */
  public void publishUserAddedToGroupEvent(final IUser user, final IUserGroup group) {
    // Must run first, because UUID.fromString throws NullPointerException on null. A non-null
    // value that is not in UUID form still throws IllegalArgumentException.
    requirePersistedUuid(user, group);
    domainEventPublisher.publish(SecutransferUserAddedToUserGroup.now(
        SecutransferUserId.from(UUID.fromString(user.getUuid())),
        SecutransferUserGroupId.from(UUID.fromString(group.getUuid()))));
    // true marks an addition. The removal counterpart passes false.
    AdministrativeChangeAudit.rootMembershipChanged(user, group, true);
  }

  /**
   * Emits {@code SecutransferUserRemovedFromUserGroup} for the given user and group and records the membership
   * change in the administrative change audit.
   */
  public void publishUserRemovedFromGroupEvent(final IUser user, final IUserGroup group) {
    requirePersistedUuid(user, group);
    domainEventPublisher.publish(SecutransferUserRemovedFromUserGroup.now(
        SecutransferUserId.from(UUID.fromString(user.getUuid())),
        SecutransferUserGroupId.from(UUID.fromString(group.getUuid()))));
    AdministrativeChangeAudit.rootMembershipChanged(user, group, false);
  }

  /**
   * Fails fast when a domain event would carry a null UUID.
   */
  private static void requirePersistedUuid(final IUser user, final IUserGroup group) {
    if (user.getUuid() == null) {
      throw new IllegalStateException("Cannot publish group membership event: user has no UUID — persist the user first.");
    }
    if (group.getUuid() == null) {
      throw new IllegalStateException("Cannot publish group membership event: group has no UUID — persist the group first.");
    }
  }

  /**
   * Publishes the events for every removed membership first, then for every added membership, in one transaction.
   */
  @Transactional
  public void publishGroupMembershipEvents(final IUser user,
                                           final Collection<IUserGroup> removed,
                                           final Collection<IUserGroup> added) {
    // Removals are published before additions. An exception for any group stops the loop, so later
    // groups in either collection get no event.
    removed.forEach(g -> publishUserRemovedFromGroupEvent(user, g));
    added.forEach(g -> publishUserAddedToGroupEvent(user, g));
  }

  /**
   * Checks if a user of the current request was allowed to assign the ADMIN role to another user
   *
   * @param user the user the role is assigned
   */
  private void checkForGrantAdminAuthorityToUser(final User user) {
    // Only a user being saved with ROLE_ADMIN is checked. All others return at once.
    if (!SecurityUtil.isUserInRole(user, "ROLE_ADMIN")) { return; }

    final IUser loggedInUser = AuthenticationHelper.getLoggedInUser();
    // With no logged-in user, or an anonymous one, the check passes. Only an authenticated actor
    // without ROLE_ADMIN is restricted.
    if (loggedInUser != null && !SecurityUtil.isAnonymousUser(loggedInUser)
        && !SecurityUtil.isUserInRole(loggedInUser, "ROLE_ADMIN")) { // logged in user is not allowed to assign the admin role
      // A user without a UUID counts as not yet an admin, so a non-admin actor creating a new
      // admin is rejected. Re-saving an existing admin is allowed.
      final boolean isAdmin = user.getUuid() != null && roleRepository.existsByUserUuidAndAuthority(user.getUuid(), "ROLE_ADMIN");
      if (!isAdmin) { // if user already has ROLE_ADMIN all is fine
        throw new IllegalStateException("User " + LogMaskingUtil.anonymizeEmail(loggedInUser.getEmail()) + " [" + loggedInUser.getUuid() + "] tries to assign ROLE_ADMIN to user "
            + LogMaskingUtil.anonymizeEmail(user.getEmail()) + " [" + user.getUuid() + "] but does not have permission.");
      }
    }
  }

  /**
   * Resolves the acting user's UUID for audit logging. Returns empty if the acting user cannot be resolved.
   */
  private Optional<String> retrieveExecutorUuidForAudit() {
    try {
      return authenticationRetriever.retrieveAuthenticatedUserUuid();
    } catch (final RuntimeException ex) {
      log.debug("Could not resolve the acting user for audit logging; logging as unknown.", ex);
      return Optional.empty();
    }
  }

  private void assignRequiredAuthoritiesToUser(final User user) {

    // A null or empty group collection triggers the guest assignment. If GROUP_GUEST cannot be
    // found, the user stays without groups.
    if (CollectionUtils.isEmpty(user.getGroups())) {
      assignGroupToUser(user, "GROUP_GUEST");
    }
  }

  private void setUpAndConfigureSubmitBoxForUser(final User user) {
    // The unique name is computed on every save, even when an existing box keeps its name, so each
    // save costs at least one existsByName query.
    final String proposedSubmitBoxName = findUniqueSubmitBoxName(getDravanixSubmitboxDefaultNameUseEmail() ? user.getEmail() : user.getUsername());

    log.debug("Assigning submitbox to user [{}]", user.getUuid());

    final SubmitBox submitBoxFromUser = (SubmitBox) user.getDefaultSubmitBox();

    // Only a new user without a box gets one. An existing user without a box matches neither
    // branch and is saved without one.
    if (user.getId() == null && submitBoxFromUser == null) {
      setUpSubmitBoxForNewUser(user, proposedSubmitBoxName);
    } else if (submitBoxFromUser != null) {
      // Double-check if everything is set for this submitbox
      final ISubmitBox submitBox = user.getDefaultSubmitBox();
      // A name equal to the box's own UUID is treated as a placeholder and replaced by the
      // proposed name, just like an empty name.
      if (StringUtils.isEmpty(submitBox.getName()) || submitBox.getName().equals(submitBox.getUuid())) {
        user.getDefaultSubmitBox().setName(proposedSubmitBoxName);
      }
      if (StringUtils.isEmpty(submitBox.getRandomUrlPart())) {
        user.getDefaultSubmitBox().generateRandomUrlPart();
      }
    }
  }

  private void assignGroupToUser(final User user, final String group) {
    // Membership is checked by group name, and a group that cannot be found is silently skipped.
    if (!user.isMemberOfGroup(group)) {
      final IUserGroup foundGroup = userGroupManager.findUserGroupByName(group);
      if (foundGroup != null) {
        user.addGroup(foundGroup);
      }
    }
  }

  private String findUniqueSubmitBoxName(final String proposal) {
    // The suffix is added after the alphanumeric conversion. For example, if "alice" and "alice_1"
    // both exist, the loop checks "alice_1" then "alice_2" and returns "alice_2". Uniqueness holds
    // only as of these queries.
    final String submitboxName = StringUtil.convertToAlphaNumeric(proposal);
    String foundSubmitBoxName = submitboxName;
    boolean nameAlreadyExists = submitBoxRepository.existsByName(submitboxName);
    int counter = 1;
    while (nameAlreadyExists) {
      foundSubmitBoxName = submitboxName + "_" + counter;
      nameAlreadyExists = submitBoxRepository.existsByName(foundSubmitBoxName);
      counter++;
    }

    return foundSubmitBoxName;
  }

  public boolean getDravanixSubmitboxDefaultNameUseEmail() {
    // Read from configuration on every call, so a changed setting takes effect on the next save.
    return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.default.name.use.email");
  }

  private void setUpSubmitBoxForNewUser(final User user, final String foundSubmitBoxName) {
    final SubmitBox newBox = new SubmitBox(user, foundSubmitBoxName);

    newBox.setEnabled(getSubmitBoxDefaultEnabled());
    // Uses the field as currently set, which is 0 if the setter was never called.
    newBox.setSubmitBoxQuota(submitBoxDefaultQuota);

    user.setDefaultSubmitBox(newBox);
  }

  public boolean getSubmitBoxDefaultEnabled() {
    return loadConfigService.loadValueBooleanPrimitive("dravanix.submitBox.default.enabled");
  }

  public void setSubmitBoxDefaultQuota(final long quota) {
    submitBoxDefaultQuota = quota;
  }
}
