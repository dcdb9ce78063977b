/*
 * The security operations the web and REST layers call on users and groups: passwords, sign-up,
 * group membership and group settings, admin changes to accounts. Implementations check the
 * caller's rights and hand the work to the security manager, exchanging transfer objects for
 * entities.
 */
package com.dravanix.service;

import com.dravanix.dto.UserDTO;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;

import java.util.List;
import java.util.Set;

public interface ISecurityService {

    boolean checkValueMatchesCurrentPasswordOfUser(String value, String userUuid);

    boolean isPasswordValid(String password);

    void createAndSendEmailUpdateTicket(UserDTO user, String newEmail);

    void deleteUserGroup(String uuid);

    boolean hasRestrictedAccessOnUserGroups(IUser user);

    List<IUser> findUsersByUserGroupSearchByPattern(IUserGroup userGroup, String searchPattern);

    boolean isEmailAddressAlreadyInUse(String emailAddress);

    boolean isUsernameAlreadyInUse(String username);

    /**
     * Registers a user who signed up, as an anonymous or a regular account.
     */
    void registerNewUser(IUser user, String password, boolean anonymous);

    void removeUsersFromUserGroup(IUserGroup userGroup, List<IUser> usersDTO);

    void resetKeyPairOfUser(String userUuid);

    IUserGroup saveUserGroup(IUserGroup userGroup, Set<IRole> roles);

    IUser saveUserInitiatedByAdminWithNewPassword(IUser user, String newPassword);

    IUser saveUserInitiatedByAdmin(IUser user);

    /**
     * Saves the user with a new password; the caller's own session survives the change.
     */
    IUser saveUserWithNewPassword(IUser user, String newPassword);

    void sendUserCreatedNotificationToLoggedInUser();

    void sendUserDataNotification(IUser user);

    void setForceNewPasswordDateOnUserAndSave(IUser user, long date);

    IUser setLanguageOnUser(IUser user, String language);

    void updateUserGroupRanks(String previousUserGroupUuid, String movedUserGroupUuid);

    void updateUsernameAndPasswordOfLoggedInUser(IUser user, String newPassword);

    boolean checkTfaObligationForUser(IUser user);
}
