/*
 * Implements the security service as a guarded facade. Each public method passes Spring Security
 * method authorization, maps submitted DTOs to persistence entities with the shared assembler,
 * delegates to the security manager and maps results back to DTOs. Saving an existing user group
 * first snapshots the stored group so the audit can compare old and new state. When users change
 * their own password, the stored session revision is locked and compared before the save. Once the
 * transaction commits, their session gets a new id and an authentication carrying the new
 * revision.
 */
package com.dravanix.server.service;

import com.dravanix.dto.UserDTO;
import com.dravanix.dto.UserGroupDTO;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.authentication.SlimSessionAuthentication;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.server.dto.DTOAssembler;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.server.security.ImpersonationAuditContext;
import com.dravanix.server.security.value.SelfRegistrationIdentity;
import com.dravanix.server.usergroup.audit.UserGroupAudit;
import com.dravanix.server.usergroup.audit.UserGroupSnapshot;
import com.dravanix.service.ISecurityService;
import com.dravanix.service.user.UserAuthenticationSourceGuard;
import com.dravanix.util.Assert;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronization;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Delegates {@link ISecurityService} to {@link ISecurityManager}.
 */
@Component("securityService")
@AllArgsConstructor
public class SecurityServiceImpl implements ISecurityService {

	/**
	 * Shared message for the null checks on user arguments in the password-date and language
	 * methods.
	 */
	private static final String USER_GIVEN = "User must be given!";

	/**
	 * Constructor parameters follow this field order, because Lombok builds the all-args
	 * constructor from it.
	 */
	private FindUserByUuid findUserByUuid;

	private ISecurityManager securityManager;

	private DTOAssembler assembler;

	private IUserGroupManager userGroupManager;

	private UserGroupAudit userGroupAudit;

	private IUserRepository userRepository;

	@Override
	@PreAuthorize("@authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
	public boolean checkValueMatchesCurrentPasswordOfUser(String value, String userUuid) {
		return securityManager.checkValueMatchesCurrentPasswordOfUser(value, userUuid);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public boolean isPasswordValid(String password) {
		return securityManager.isPasswordValid(password);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public void createAndSendEmailUpdateTicket(UserDTO user, String newEmail) {
		securityManager.createAndSendEmailUpdateTicket(user, newEmail);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#uuid, 'accessExistingUserGroupPermissionChecker')")
	public void deleteUserGroup(String uuid) {
		securityManager.deleteUserGroup(uuid);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker')")
	public boolean hasRestrictedAccessOnUserGroups(IUser user) {
		return securityManager.hasRestrictedAccessOnUserGroups(user);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#userGroup, 'accessExistingUserGroupPermissionChecker')")
	public List<IUser> findUsersByUserGroupSearchByPattern(IUserGroup userGroup, String searchPattern) {
		List<? extends IUser> users = securityManager.findUsersByUserGroupSearchByPattern(userGroup, searchPattern);
		// A null result from the manager is passed on as null rather than as an empty list.
		List<IUser> res = null;
		if (users != null) {
			// Each user entity is copied into a UserDTO; the cast only changes the static element
			// type.
			res = (List<IUser>) assembler.mapCollection(users, UserDTO.class);
		}
		return res;
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public boolean isEmailAddressAlreadyInUse(String emailAddress) {
		return securityManager.isEmailAddressAlreadyInUse(emailAddress);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public boolean isUsernameAlreadyInUse(String username) {
		return securityManager.isUsernameAlreadyInUse(username);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public void registerNewUser(IUser user, String password, boolean anonymous) {
		// The instanceof test also rejects null, so a missing user fails here with the given
		// message.
		Assert.isTrue(user instanceof UserDTO, "Self-registration requires a UserDTO");
		// The instance is not kept; the call is made for what its constructor does with the
		// submitted uuid before the user is mapped.
		new SelfRegistrationIdentity(user.getUuid());
		User userEntity = assembler.map(user, User.class);
		securityManager.registerNewUser(userEntity, password, anonymous);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#userGroup, 'accessExistingUserGroupPermissionChecker') AND @authz.checkParam(#usersDTO, 'canRemoveUserFromUserGroupPermissionChecker')")
	public void removeUsersFromUserGroup(IUserGroup userGroup, List<IUser> usersDTO) {
		// Both the group and the user list are mapped to entity types before the manager removes
		// the memberships.
		IUserGroup group = assembler.map(userGroup, UserGroup.class);
		List<? extends IUser> users = (List<? extends IUser>) assembler.mapCollection(usersDTO, User.class);
		securityManager.removeUsersFromUserGroup(group, users);
	}

	@Override
	@PreAuthorize("hasAuthority('config.group.secupass') AND hasAuthority('ROLE_USER_ADMIN') AND @authz.checkParam(#userUuid, 'accessSecuPassResetEnabledChecker') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
	public void resetKeyPairOfUser(String userUuid) {
		securityManager.resetKeyPairOfUser(userUuid);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#userGroup, 'accessUserGroupPermissionChecker') AND @authz.checkParam(#roles, 'allowedToAcessRolesPermissionChecker')")
	@Transactional
	public IUserGroup saveUserGroup(IUserGroup userGroup, Set<IRole> roles) {
		Assert.isAssignableFrom(userGroup, UserGroupDTO.class);
		// A null uuid marks a new group, which gets no snapshot and therefore no change audit. For
		// an existing group, the stored state is captured before the save overwrites it.
		UserGroupSnapshot oldUserGroup = userGroup.getUuid() == null ? null
			: UserGroupSnapshot.of(userGroupManager.findUserGroupByUuid(userGroup.getUuid()));

		Set<? extends IRole> rolesMapped = (Set<? extends IRole>) assembler.mapCollection(roles, IRole.class);
		IUserGroup userGroupEntity = assembler.map(userGroup, UserGroup.class);
		IUserGroup persistedUserGroup = securityManager.saveUserGroup(userGroupEntity, rolesMapped);
		if (oldUserGroup != null) {
			// The audit compares the pre-save snapshot with the group that the manager returned.
			userGroupAudit.changed(oldUserGroup, persistedUserGroup);
		}

		return assembler.map(persistedUserGroup, UserGroupDTO.class);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker') AND hasAuthority('ROLE_USER_ADMIN')")
	public IUser saveUserInitiatedByAdminWithNewPassword(IUser user, String newPassword) {
		Assert.isAssignableFrom(user, UserDTO.class);

		User userEntity = assembler.map(user, User.class);
		IUser persistedUser = securityManager.saveUserInitiatedByAdminWithNewPassword(userEntity, newPassword);
		return assembler.map(persistedUser, UserDTO.class);
	}

	@Override
	@PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker') AND hasAuthority('ROLE_USER_ADMIN')")
	public IUser saveUserInitiatedByAdmin(IUser user) {
		Assert.isAssignableFrom(user, UserDTO.class);
		User userEntity = assembler.map(user, User.class);
		IUser persistedUser = securityManager.saveUserInitiatedByAdmin(userEntity);
		return assembler.map(persistedUser, UserDTO.class);
	}

	@Override
	@Transactional
	@PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker')")
	public IUser saveUserWithNewPassword(IUser user, String newPassword) {
		Assert.isAssignableFrom(user, UserDTO.class);
		// Resolved before the save because it locks the stored session revision and compares it
		// with the principal's. This way the check sees the revision from before the password
		// change.
		Optional<HttpServletRequest> request = requestOfOwnUnrevokedSession(user.getUuid());
		// Runs before mapping so the entity built next carries the stored groups, and so the
		// authentication source guard runs before anything is saved.
		validateAuthenticationSourceAndPreserveGroups((UserDTO) user);
		User userEntity = assembler.map(user, User.class);
		IUser persistedUser = securityManager.saveUserWithNewPassword(userEntity, newPassword);
		// Session adoption happens only when the caller's own unrevoked session was found and the
		// manager returned a User entity whose revision can be read.
		if (request.isPresent() && persistedUser instanceof User persistedUserEntity) {
			// Captured now so the deferred action uses the authentication that was current at save
			// time.
			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			// Deferred until commit so the session never holds a revision that a rollback
			// discarded.
			afterCommit(() -> adoptSessionRevision(request.get(), authentication,
				persistedUserEntity.getSessionRevision()));
		}

		return assembler.map(persistedUser, UserDTO.class);
	}

	private Optional<HttpServletRequest> requestOfOwnUnrevokedSession(String userUuid) {
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// Returns empty and takes no lock in several cases: there is no authentication, the
		// principal is not a UserPrincipal or belongs to another user, the login is impersonated,
		// the request is not a servlet request, or no session exists yet. getSession(false) never
		// creates one.
		if (authentication == null || !(authentication.getPrincipal() instanceof UserPrincipal principal)
			|| !principal.getUserUuid().equals(userUuid)
			|| ImpersonationAuditContext.impersonationDetails(authentication) != null
			|| !(RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes)
			|| attributes.getRequest().getSession(false) == null) {
			return Optional.empty();
		}

		// Only a session whose revision still matches the locked stored revision is returned.
		return userRepository.lockSessionRevisionByUuid(userUuid)
			.filter(sessionRevision -> sessionRevision.equals(principal.getSessionRevision()))
			.map(sessionRevision -> attributes.getRequest());
	}

	/**
	 * Gives the existing session a new id, then stores in it an authentication carrying the given
	 * revision, so the current session holds the revision just saved.
	 */
	private static void adoptSessionRevision(HttpServletRequest request, Authentication authentication,
		String sessionRevision) {
		request.changeSessionId();
		AuthenticationHelper.setAuthentication(
			SlimSessionAuthentication.withSessionRevision(authentication, sessionRevision),
			request.getSession(false));
	}

	/**
	 * Without an active transaction synchronization the action runs at once. Otherwise it is
	 * registered, and Spring calls it only after a successful commit, never after a rollback.
	 */
	private static void afterCommit(Runnable action) {
		if (!TransactionSynchronizationManager.isSynchronizationActive()) {
			action.run();
			return;
		}
		TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronization() {
			@Override
			public void afterCommit() {
				action.run();
			}
		});
	}

	private void validateAuthenticationSourceAndPreserveGroups(UserDTO user) {
		IUser existingUser = findUserByUuid.findUserByUuid(user.getUuid());
		// The guard is called even when no stored user exists, and in that case it receives null
		// as the existing user.
		UserAuthenticationSourceGuard.checkUnchanged(user, existingUser);
		// A user with no stored record keeps the groups it was submitted with.
		if (existingUser == null) {
			return;
		}

		// Keep the stored group memberships instead of the submitted ones.
		user.setGroups(existingUser.getGroups().stream()
			.map(group -> assembler.map(group, UserGroupDTO.class))
			.collect(Collectors.toSet()));
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public void sendUserCreatedNotificationToLoggedInUser() {
		securityManager.sendUserCreatedNotificationToLoggedInUser();
	}

	@Override
	@PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker')")
	public void sendUserDataNotification(IUser user) {
		Assert.isAssignableFrom(user, UserDTO.class);

		User userEntity = assembler.map(user, User.class);
		securityManager.sendUserDataNotification(userEntity);
	}

	/**
	 * denyAll blocks every call made through the Spring proxy, so other beans cannot swap the
	 * assembler at run time.
	 */
	@PreAuthorize("denyAll")
	public void setAssembler(DTOAssembler assembler) {
		this.assembler = assembler;
	}

	@Override
	@PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker')")
	public void setForceNewPasswordDateOnUserAndSave(IUser user, long date) {
		Assert.notNull(user, USER_GIVEN);
		User userEntity = assembler.map(user, User.class);
		securityManager.setForceNewPasswordDateOnUserAndSave(userEntity, date);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public IUser setLanguageOnUser(IUser user, String language) {
		Assert.notNull(user, USER_GIVEN);
		Assert.notNullOrEmpty(language, "Language must be given!");
		User userEntity = assembler.map(user, User.class);
		// A null mapping result stops the call here with a clear message instead of passing null
		// to the manager.
		if (userEntity == null) {
			throw new IllegalStateException("Could not map user to the persistence model");
		}

		IUser persistedUser = securityManager.setLanguageOnUser(userEntity, language);
		return assembler.map(persistedUser, UserDTO.class);
	}

	/**
	 * Both group uuids must pass the existing-group checker before the ranks are changed.
	 */
	@Override
	@PreAuthorize("@authz.checkParam(#previousUserGroupUuid, 'accessExistingUserGroupPermissionChecker')" +
		"AND @authz.checkParam(#movedUserGroupUuid, 'accessExistingUserGroupPermissionChecker')")
	public void updateUserGroupRanks(String previousUserGroupUuid, String movedUserGroupUuid) {
		securityManager.updateUserGroupRanks(previousUserGroupUuid, movedUserGroupUuid);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public void updateUsernameAndPasswordOfLoggedInUser(IUser user, String newPassword) {
		Assert.isAssignableFrom(user, UserDTO.class);

		User userEntity = assembler.map(user, User.class);
		securityManager.updateUsernameAndPasswordOfLoggedInUser(userEntity, newPassword);
	}

	@Override
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	public boolean checkTfaObligationForUser(IUser user) {
		// Unlike most other user methods, this one does not assert the DTO type; whatever the
		// assembler returns is passed on.
		User userEntity = assembler.map(user, User.class);
		return securityManager.checkTfaObligationForUser(userEntity);
	}
}
