/*
 * The security manager: saves users and groups together with their passwords, roles and
 * memberships, checks passwords against the policies, answers questions about accounts (LDAP,
 * end-to-end, forced password change, two-factor obligation) and starts the tickets and
 * notifications that go with account changes. Callers inject it under the name "securityManager".
 */
package com.dravanix.server.manager.security;

import com.dravanix.model.IAccessDescriptor;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;

import jakarta.servlet.http.HttpServletRequest;

import java.util.List;
import java.util.Set;

public interface ISecurityManager {

    /**
     * Logs the request's session in with the authentication ticket of this key; false when the
     * key is unknown or expired.
     */
    boolean authenticateByAuthenticationKey(String authenticationKey, HttpServletRequest request);

    /**
     * Whether the group holds every role the named role depends on.
     */
    boolean checkRoleDependenciesFulfilled(IUserGroup group, String roleName);

    /**
     * Whether the user has to confirm a two-factor code.
     */
    boolean checkTfaObligationForUser(IUser user);

    boolean checkValueMatchesCurrentPasswordOfUser(String value, String userUuid);

    /**
     * Sends a ticket to the new address; the address changes only when the ticket is redeemed.
     */
    void createAndSendEmailUpdateTicket(IUser user, String newEmail);

    /**
     * Creates a password-reset ticket for the user of this address and mails it with the notice
     * that the server setup succeeded.
     */
    void createPasswordResetTicketAndSendServerSuccessfulNotification(String email);

    void deleteSystemManagedUserGroup(String userGroupUuid);

    void deleteUserGroup(String userGroupUuid);

    /**
     * The user's access keys made for key pairs other than the one of the current public key hash.
     */
    List<IAccessDescriptor> findOldAccessKeysForUser(String userUuid, String currentPublicKeyHash, int offset, int limit);

    List<IUser> findRecipientsWhoRequireTfaForDeliveryShare(String deliveryShareUuid);

    List<IUser> findRecipientsWhoRequireTfaForLoggedInUser();

    List<? extends IUser> findUsersByUserGroupSearchByPattern(IUserGroup userGroup, String searchPattern);

    /**
     * The username of the current authentication, or null when nobody is logged in.
     */
    String getLoggedInUsername();

    String getPasswordRegex();

    String getSecuPassRegex();

    /**
     * Whether the user may administer only some of the user groups.
     */
    boolean hasRestrictedAccessOnUserGroups(IUser user);

    /**
     * Whether any user group has the account cleanup enabled.
     */
    boolean isAccountCleanupEnabled();

    boolean isE2EAccount(String userIdentifier);

    boolean isEmailAddressAlreadyInUse(String emailAddress);

    boolean isForcedToSetNewPassword(IUser user);

    boolean isLDAPUser(String username);

    /**
     * Whether the password matches the password policy.
     */
    boolean isPasswordValid(String password);

    boolean isUsernameAlreadyInUse(String username);

    void registerNewUser(IUser user, String password, boolean anonymous);

    void removeUserFromUserGroup(IUserGroup userGroup, IUser user);

    void removeUsersFromUserGroup(IUserGroup userGroup, List<? extends IUser> users);

    void resetKeyPairOfUser(String userUuid);

    void savePhoneForUser(IUser user, String phone);

    IUserGroup saveUserGroup(IUserGroup userGroup);

    /**
     * Saves the group holding exactly the given roles.
     */
    IUserGroup saveUserGroup(IUserGroup userGroup, Set<? extends IRole> roles);

    IUser saveUserInitiatedByAdmin(IUser user);

    IUser saveUserInitiatedByAdmin(IUser user, boolean makeSureAGroupIsAssigned);

    IUser saveUserInitiatedByAdminWithNewPassword(IUser user, String newPassword);

    IUser saveUserInitiatedByAdminWithNewPassword(IUser user, String newPassword, boolean makeSureAGroupIsAssigned);

    IUser saveUserWithNewPassword(IUser user, String newPassword);

    void sendUserCreatedNotificationToLoggedInUser();

    void sendUserDataNotification(IUser user);

    /**
     * Sets the time (epoch milliseconds) from which the user has to choose a new password, and
     * saves the user.
     */
    void setForceNewPasswordDateOnUserAndSave(IUser user, long date);

    IUser setLanguageOnUser(IUser user, String language);

    /**
     * Hashes the password onto the user object without saving it.
     */
    void setPasswordOnUserObject(IUser user, String password);

    void updateSuperUser(String emailAddress, String password);

    void updateUserGroupRanks(String previousUserGroupUuid, String movedUserGroupUuid);

    void updateUsernameAndPasswordOfLoggedInUser(IUser user, String newPassword);
}
