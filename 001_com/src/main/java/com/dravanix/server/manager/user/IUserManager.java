/*
 * Declares the user-account operations layered on top of IUserService: creating and initialising
 * users for several sign-up paths, changing group membership and language, preparing self-sign-up
 * and activation, disabling or locking accounts, and looking users up. Only signatures are
 * declared here, so any order of calls or shared state comes from the implementations. The whole
 * interface is marked deprecated for removal, so new callers should not be added.
 */
package com.dravanix.server.manager.user;

import com.dravanix.model.IUser;
import com.dravanix.server.model.User;
import com.dravanix.service.user.IUserService;
import com.dravanix.user.domain.user.model.AccountCreationSource;

import java.time.Instant;
import java.util.List;

/**
 * Manager to modify user objects
 *
 */
@Deprecated(since = "4.55.0", forRemoval = true)
public interface IUserManager extends IUserService {

    /**
     * Create a new user with the given username and the default settings
     *
     * @param username
     * @return the created user
     */
    IUser createUser(String username);

    /**
     * Create a new user with the given username and email and the default settings
     */
    IUser createUser(String username, String email, boolean userEnabled, boolean sendActivation,
                     AccountCreationSource creationSource);

    /**
     * Takes an explicit enabled flag. Unlike the five-argument createUser, it has no activation or
     * creation-source parameters.
     */
    IUser initializeNewUser(String username, String email, boolean enabled);

    /**
     * Create a new user with the given username for the delivery service and the default settings
     *
     * @param username
     * @return the created user
     */
    IUser createUserForDelivery(String username);

    /**
     * Takes only a username, like createUserForDelivery, and leaves the email and flags to the
     * implementation.
     */
    IUser createUserForDataroomInvitationSignUp(String username);

    IUser removeUserFromUserGroup(String username, String group);

    void updateLanguageOfUser(IUser user, String language);

    IUser initializeAutomaticallyGeneratedUserWithLanguage(String username, String email, String language,
                                                           boolean isOfficial);

    /**
     * Returns the concrete User type instead of IUser. The SAML patch method below also takes and
     * returns User.
     */
    User initializeUserRegisteringThroughSamlLogin(final String userName, final String email);

    User patchUsersRegisteredThroughSamlLogin(User user);

    void prepareUserObjectForSelfSignUp(IUser user, boolean isSuperUser);

    void setActivationKeyInUser(IUser user);

    /**
     * Has no limit parameter, unlike the pattern search, so it returns every user in one list.
     */
    List<IUser> findAllUsers();

    /**
     * Changes the account state of a user to disabled.
     *
     * @param login Value of the login attribute of a user object
     * @return success state value
     */
    boolean disableAccount(String login);

    /**
     * Overload that takes the user object instead of its login value. It also reports the outcome
     * as a boolean.
     */
    boolean disableAccount(IUser user);

    /**
     * Locks an account until the given instant.
     */
    boolean lockAccount(IUser user, Instant lockedUntil, String actorUuid);

    /**
     * Searches by a login pattern and takes an int limit that the all-users lookup lacks.
     */
    List<IUser> findUserBySearchPattern(String login, int limit);

    boolean isDeactivatedRecipient(String email);

}
