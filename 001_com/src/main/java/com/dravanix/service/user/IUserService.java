/*
 * User operations offered to the web layer: group membership, activation, paged listing and
 * counting of users, and reading a user's account state.
 */
package com.dravanix.service.user;

import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.service.IService;

import java.util.List;

public interface IUserService extends IService {

    void addUsersToUserGroup(IUserGroup userGroup, List<IUser> users);

    /**
     * Activates the user if the key matches.
     *
     * @return whether the user was activated
     */
    boolean activateUser(String userUuid, String activationKey);

    List<IUser> findPageOfUsers(Integer page, Integer limit, String orderBy, String orderType);

    List<IUser> findPageOfUsersBySearchPattern(Integer page, Integer limit, String orderBy, String orderType,
                                               String searchPattern);

    /**
     * The stored account state of the user.
     */
    int checkUserState(IUser user);

    int countUsersByLicenseType(int licenseType);

    int countSecuRoomsLicensedUsers();

    int countUsersBySearchPattern(String searchPattern);
}
