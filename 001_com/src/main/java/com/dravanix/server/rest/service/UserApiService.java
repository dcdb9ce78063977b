/*
 * Serves the versioned user REST API: administrators look up, create, update, delete, lock-inspect
 * and regroup users, while signed-in users read their own profile, change their language and get
 * address suggestions. Every administrative change runs inside an auditAccountChanged callback, so
 * the mutation and its audit record happen together, and the changed entity then goes through
 * convertUser. That method layers configuration, licensing and lock data on top of the assembler
 * mapping. Anonymous callers can request a password reset, rate limited per validated email
 * through a distributed bucket4j bucket, and can then redeem the one-time process ticket through
 * resetPassword. The three setter-injected collaborators must be set before any endpoint that uses
 * them is called.
 */
package com.dravanix.server.rest.service;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.dataroom.domain.assignedaccessrole.model.LicensedActions;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.dto.rest.UserREST;
import com.dravanix.dto.rest.UserStateREST;
import com.dravanix.dto.rest.wrapper.ChangePasswordRESTWrapper;
import com.dravanix.dto.rest.wrapper.UpdateUserPhoneNumberRESTWrapper;
import com.dravanix.dto.rest.wrapper.UserRESTListWrapper;
import com.dravanix.dto.rest.wrapper.UserRESTWrapper;
import com.dravanix.dto.rest.wrapper.UserStateRESTWrapper;
import com.dravanix.e2ee.domain.secupass.application.SecuPassChangeLock;
import com.dravanix.exception.UserNotFoundException;
import com.dravanix.model.ITransferEndpoint;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.model.rest.DRAVANIXChangePassword;
import com.dravanix.model.rest.DRAVANIXUpdateUserPhoneNumberList;
import com.dravanix.model.rest.DRAVANIXUser;
import com.dravanix.model.rest.wrapper.DRAVANIXUserListWrapper;
import com.dravanix.model.rest.wrapper.DRAVANIXUserWrapper;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.model.ObfuscatedUserId;
import com.dravanix.server.manager.process.ProcessManagerImpl;
import com.dravanix.server.manager.recipient.IRecipientManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.security.IsGroupE2eCompatible;
import com.dravanix.server.manager.user.AccountLockSettings;
import com.dravanix.server.manager.user.DeleteUser;
import com.dravanix.server.manager.user.FindUserByEmail;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.manager.user.FindUserByUuid;
import com.dravanix.server.manager.user.FindUsersForListing;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.manager.user.SaveUser;
import com.dravanix.server.manager.user.UserListEntry;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.User;
import com.dravanix.server.persistence.user.UserListRow;
import com.dravanix.server.rest.ApiService;
import com.dravanix.server.rest.validator.command.DRAVANIXPasswordChangeValidator;
import com.dravanix.server.rest.validator.command.DRAVANIXUpdateUserPhoneNumberWrapperValidator;
import com.dravanix.server.rest.validator.entity.DRAVANIXUserValidator;
import com.dravanix.server.rest.validator.entity.DRAVANIXUserWrapperValidator;
import com.dravanix.server.util.TfaUtil;
import com.dravanix.server.util.i18n.UserLanguageResolver;
import com.dravanix.service.IProcessService;
import com.dravanix.user.domain.user.application.AuditAccountChanged;
import com.dravanix.user.domain.user.application.AuditPasswordResetRequested;
import com.dravanix.user.domain.user.application.UserResetPasswordProcessService;
import com.dravanix.user.domain.user.application.UserResetPasswordService;
import com.dravanix.user.domain.user.model.SecutransferUser;
import com.dravanix.user.domain.user.model.SecutransferUserEmail;
import com.dravanix.user.domain.user.model.SecutransferUserError;
import com.dravanix.user.domain.user.model.SecutransferUserId;
import com.dravanix.util.Assert;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.util.StringUtil;

import io.github.bucket4j.Bucket;
import io.github.bucket4j.BucketConfiguration;
import io.github.bucket4j.ConsumptionProbe;
import io.github.bucket4j.distributed.proxy.ProxyManager;
import io.vavr.control.Either;

import jakarta.servlet.http.HttpServletResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.WebDataBinder;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.InitBinder;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Endpoints are secured one by one through PreAuthorize expressions, which combine authorities
 * with authz parameter checkers. Entity-to-REST mapping goes through the assembler that ApiService
 * exposes via getAssembler().
 */
@Controller("userApiService")
@RequestMapping("/api/2/user")
@Log4j2
public class UserApiService extends ApiService {
    /**
     * Shared cap that both recipientManager and userManager receive for the two autocomplete
     * endpoints; the secuforms endpoints use their own literal limits.
     */
    private static final int SEARCH_RESULT_LIMIT = 5;

    /**
     * Takes two arguments, the kind of identifier and its value, for example formatted("username",
     * masked) gives "User with username <masked> could not be found".
     */
    private static final String COULD_NOT_BE_FOUND = "User with %s %s could not be found";
    /**
     * Used as the exception message both when the ticket has expired and when it is not a password
     * reset ticket, so the caller cannot tell those two cases apart.
     */
    private static final String LINK_IS_EXPIRED = "link.is.expired";
    private static final String PROCESS_TOKEN_MISSING = "process.token.missing";

    /**
     * Process ticket type passed to finishProcessTicketsOfTypeForUser after a successful reset, so
     * every open reset ticket of that user is closed, not only the one that was redeemed.
     */
    public static final String RESET_PASSWORD_PROCESS_TYPE_IDENTIFIER = "RESET_PASSWORD_PROCESS_TYPE_IDENTIFIER";

    private final IConfigManager configManager;
    private final ISecurityManager securityManager;
    private final IsGroupE2eCompatible isGroupE2eCompatible;
    private final FindLoggedInUser findLoggedInUser;
    private final IUserGroupManager userGroupManager;
    private final IUserManager userManager;
    private final FindUserByEmail findUserByEmail;
    private final FindUserByUuid findUserByUuid;
    private final AccountLockSettings accountLockSettings;
    private final FindUserByUsername findUserByUsername;
    private final SaveUser saveUser;
    private final DeleteUser deleteUser;
    private final IRecipientManager recipientManager;
    private final LicensedActions licensedActions;
    private final UserResetPasswordProcessService userResetPasswordProcessService;
    private final UserResetPasswordService userResetPasswordService;
    protected final IProcessService processService;
    protected final ProcessManagerImpl processManager;

    /**
     * Builds bucket4j buckets keyed by string; tryConsumePasswordResetRequest uses the validated
     * email address as the key, so the limit counts per address across all callers.
     */
    private final ProxyManager<String> hazelcastProxyManager;

    /**
     * A supplier, not a fixed configuration, because the proxy manager builder accepts one and
     * asks it for the bucket settings when the bucket is built.
     */
    private final Supplier<BucketConfiguration> passwordResetLimitConfiguration;
    private final DRAVANIXUserWrapperValidator dravanixUserWrapperValidator;
    private final DRAVANIXUserValidator dravanixUserValidator;
    private final DRAVANIXPasswordChangeValidator dravanixPasswordChangeValidator;
    private final DRAVANIXUpdateUserPhoneNumberWrapperValidator dravanixUpdateUserPhoneNumberWrapperValidator;
    private final UserLanguageResolver userLanguageResolver;
    private final FindUsersForListing findUsersForListing;

    /**
     * These three are filled by the autowired setters below, not by the constructor, and stay null
     * until Spring has injected them.
     */
    private AuditAccountChanged auditAccountChanged;
    private SecuPassChangeLock secuPassChangeLock;
    private AuditPasswordResetRequested auditPasswordResetRequested;

    public UserApiService(final @Qualifier("configManager") IConfigManager configManager,
                          final @Qualifier("securityManager") ISecurityManager securityManager,
                          final IsGroupE2eCompatible isGroupE2eCompatible,
                          final FindLoggedInUser findLoggedInUser,
                          final @Qualifier("userGroupManager") IUserGroupManager userGroupManager,
                          final @Qualifier("userManager") IUserManager userManager,
                          final FindUserByEmail findUserByEmail,
                          final FindUserByUuid findUserByUuid,
                          final AccountLockSettings accountLockSettings,
                          final FindUserByUsername findUserByUsername,
                          final SaveUser saveUser,
                          final DeleteUser deleteUser,
                          final @Qualifier("recipientManager") IRecipientManager recipientManager,
                          final LicensedActions licensedActions,
                          final UserResetPasswordProcessService userResetPasswordProcessService,
                          final UserResetPasswordService userResetPasswordService,
                          final @Qualifier("processManager") IProcessService processService,
                          final ProcessManagerImpl processManager,
                          final @Qualifier("stringManager") ProxyManager<String> hazelcastProxyManager,
                          @Qualifier("passwordRequestLimitConfiguration") final Supplier<BucketConfiguration> passwordResetLimitConfiguration,
                          final DRAVANIXUserWrapperValidator dravanixUserWrapperValidator,
                          final DRAVANIXUserValidator dravanixUserValidator,
                          final DRAVANIXPasswordChangeValidator dravanixPasswordChangeValidator,
                          final DRAVANIXUpdateUserPhoneNumberWrapperValidator dravanixUpdateUserPhoneNumberWrapperValidator,
                          final UserLanguageResolver userLanguageResolver,
                          final FindUsersForListing findUsersForListing) {
        this.configManager = configManager;
        this.securityManager = securityManager;
        this.isGroupE2eCompatible = isGroupE2eCompatible;
        this.findLoggedInUser = findLoggedInUser;
        this.userGroupManager = userGroupManager;
        this.userManager = userManager;
        this.findUserByEmail = findUserByEmail;
        this.findUserByUuid = findUserByUuid;
        this.accountLockSettings = accountLockSettings;
        this.findUserByUsername = findUserByUsername;
        this.saveUser = saveUser;
        this.deleteUser = deleteUser;
        this.recipientManager = recipientManager;
        this.licensedActions = licensedActions;
        this.userResetPasswordProcessService = userResetPasswordProcessService;
        this.userResetPasswordService = userResetPasswordService;
        this.processService = processService;
        this.processManager = processManager;
        this.hazelcastProxyManager = hazelcastProxyManager;
        this.passwordResetLimitConfiguration = passwordResetLimitConfiguration;
        this.dravanixUserWrapperValidator = dravanixUserWrapperValidator;
        this.dravanixUserValidator = dravanixUserValidator;
        this.dravanixPasswordChangeValidator = dravanixPasswordChangeValidator;
        this.dravanixUpdateUserPhoneNumberWrapperValidator = dravanixUpdateUserPhoneNumberWrapperValidator;
        this.userLanguageResolver = userLanguageResolver;
        this.findUsersForListing = findUsersForListing;
    }

    /**
     * The whole change runs in one transaction, so a failing save inside the audit callback rolls
     * back the group assignment along with its audit entry.
     */
    @Transactional
    @ResponseBody
    @PutMapping(value = "/uuid/{userUuid}/group/name/{groupName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker') " +
            "AND @authz.checkParam(#groupName, 'accessExistingUserGroupPermissionChecker')")
    public DRAVANIXUserWrapper addUserToGroup(final @PathVariable String userUuid,
                                           final @PathVariable String groupName) {
        // Throws through Assert when the uuid is unknown, so the group lookup is never reached for
        // a missing user.
        final IUser user = loadUserByUuid(userUuid);
        final IUserGroup userGroup = userGroupManager.findUserGroupByName(groupName);
        Assert.notNull(userGroup, "Could not find user group for name [" + groupName + "]");
        // The false flag matches every other administrative change in this class; only
        // updateUserPassword passes true.
        auditAccountChanged.administeredAccountChanged(user, false, u -> {
            saveUser.addUserToUserGroup(userGroup, u);
            return u;
        });
        return convertAndWrapUser(user);
    }

    /**
     * Used for administrator views; the lock fields are copied only when temporary locking is
     * switched on, so with it off the response does not take locked, lockEnd or lockReason from
     * these getters.
     */
    public DRAVANIXUserWrapper convertAndWrapUser(final IUser user) {
        final UserREST userRest = convertUser(user);
        if (accountLockSettings.isTemporaryLockEnabled()) {
            userRest.setLocked(user.isLocked());
            userRest.setLockEnd(user.getLockEnd());
            userRest.setLockReason(user.getLockReason());
        }
        return new UserRESTWrapper(userRest);
    }

    /**
     * Adds the fields that only make sense for the caller's own session: first-login flag,
     * SecuPass salt and change lock, and the effective language. The resolver gets the mapped
     * language, so a user without one still receives the language the resolver picks.
     */
    public DRAVANIXUserWrapper convertAndWrapLoggedInUser(final IUser user) {
        final UserREST userRest = convertUser(user);
        userRest.setInFirstLoginSession(user.isInFirstLoginSession());
        userRest.setLanguage(userLanguageResolver.resolveEffectiveLanguage(userRest.getLanguage()));
        userRest.setSecuPassGenerationSalt(user.getSecuPassGenerationSalt());
        userRest.setSecuPassChangeLocked(secuPassChangeLock.isLockedForUserWithUuid(user.getUuid()));
        return new UserRESTWrapper(userRest);
    }

    /**
     * Shared base mapping for both wrappers; a null user fails through Assert before any
     * configuration is read.
     */
    private UserREST convertUser(final IUser user) {
        Assert.notNull(user, "Could not convert null user to REST representation");
        final UserREST userRest = (UserREST) getAssembler().map(user, UserREST.class);
        // A missing config value leaves tfaRequiredForNewUsers as the assembler mapped it; only an
        // explicit true or false overrides it.
        final Boolean tfaObligation = configManager.findValueBoolean("dravanix.obligation.tfa");
        if (tfaObligation != null) {
            userRest.setTfaRequiredForNewUsers(tfaObligation);
        }
        // SecutransferUserId.from returns a vavr Either and get() is called directly, so a uuid it
        // rejects makes the conversion throw rather than yield a partial object.
        userRest.setSecuroomLicensed(
                this.licensedActions.findLicensedActionsForUser(SecutransferUserId.from(user.getUuid()).get())
                        .isUserAllowedToUseAnyLicensedSecuroomsFeature());
        userRest.setTfaObligated(TfaUtil.isTfaSmsActivatedForLoggedinUser(configManager));
        // Derived by comparison alone: an assigned license type of 2 or more sets secumailLicensed
        // to true, and 1 or 0 sets it to false.
        userRest.setSecumailLicensed(user.getAssignedLicenseType() > 1);
        return userRest;
    }

    @ResponseBody
    @PostMapping(value = "", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT')")
    public DRAVANIXUserWrapper createUser(final @Validated @RequestBody UserRESTWrapper userWrapper) {
        final DRAVANIXUser data = userWrapper.getUser();
        Assert.notNull(data, "No user object was given in request");
        // The entity is first created from email and language only; the remaining request fields
        // are merged onto it in updateAndSaveUser with the new-user flag set.
        final IUser user = userManager.initializeNewUser(data.getEmail(), data.getLanguage(), false);
        return convertAndWrapUser(updateAndSaveUser(user, data, true));
    }

    @Transactional
    @ResponseBody
    @DeleteMapping(value = "/uuid/{uuid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
    public DRAVANIXUserWrapper deleteUserByUuid(final @PathVariable("uuid") String userUuid) {
        final IUser user = loadUserByUuid(userUuid);
        deleteUser.deleteUser(user);
        return convertAndWrapUser(user);
    }

    /**
     * Retrieves a <b>readable</b> list of all created {@link com.dravanix.model.rest.DRAVANIXUser}.
     *
     * @return a list of readable user objects
     */
    @ResponseBody
    @GetMapping(value = "/list", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT')")
    public DRAVANIXUserListWrapper findAllUsers() {
        // Reads listing rows in a single page starting at offset 0 instead of loading every user
        // entity, and maps each row with toUserRest.
        final List<DRAVANIXUser> users = findUsersForListing
                .findPageOfUserListEntries(0, 99999, null, null)
                .stream()
                .map(UserApiService::toUserRest)
                .collect(Collectors.toList());

        return new UserRESTListWrapper(users);
    }

    /**
     * Builds the REST object straight from the listing row and its role and group names, without
     * the assembler, so fields computed in convertUser such as licensing or lock data are not set
     * here.
     */
    private static UserREST toUserRest(final UserListEntry entry) {
        final UserListRow row = entry.row();
        final UserREST rest = new UserREST();
        rest.setUuid(row.uuid());
        if (row.uuid() != null) {
            rest.setPipId(ObfuscatedUserId.from(row.uuid())
                    .getOrElseThrow(pipDomainErrorCode ->
                            new IllegalArgumentException(
                                    "Could not obfuscate user id, reason: %s".formatted(pipDomainErrorCode.getErrorCode()
                                    ))
                    ).getObfuscatedId());
        }
        // Falls back to the address when the username is empty; for example a row with an empty
        // username shows its address as username, name and email.
        final String login = StringUtils.isEmpty(row.username()) ? row.address() : row.username();
        rest.setUsername(login);
        rest.setName(login);
        rest.setEmail(row.address());
        rest.setDisplayLabel(User.computeDisplayLabel(row.firstName(), row.lastName(), row.username(), row.address()));
        rest.setUserType(User.computeUserType(row.systemUser(), entry.roleNames()));
        rest.setFirstName(row.firstName());
        rest.setLastName(row.lastName());
        rest.setPhone(row.phone());
        rest.setCompany(row.company());
        rest.setPosition(row.position());
        rest.setLanguage(row.language());
        rest.setSignature(row.signature());
        rest.setAccountType(row.accountType());
        rest.setState(row.state());
        rest.setCreatedDate(row.createdDate());
        rest.setForceNewPasswordDate(row.forceNewPasswordDate());
        rest.setEnabled(row.enabled());
        rest.setE2eEnabled(row.e2eEnabled());
        rest.setLdapUser(row.ldapUser());
        rest.setSamlUser(row.samlUser());
        rest.setSendEmails(row.sendEmails());
        rest.setPipEnabled(row.pipEnabled());
        rest.setRoleNames(entry.roleNames());
        // Group names are added one at a time through addUserGroupName.
        entry.groupNames().forEach(rest::addUserGroupName);
        return rest;
    }

    /**
     * Retrieves the recipient addresses that match a given search parameter,
     * limited to {@link #SEARCH_RESULT_LIMIT} results.
     *
     * @param query search pattern for the recipient addresses
     * @return the matching addresses, each wrapped in a user object
     */
    @ResponseBody
    @GetMapping("/autocomplete")
    @PreAuthorize("hasAuthority('ROLE_SENDER')")
    public List<DRAVANIXUser> findAutocompleteSuggestions(final @RequestParam String query) {
        // The query is passed on unchanged, and the manager gets SEARCH_RESULT_LIMIT as the cap;
        // each address becomes a UserREST that carries only an email.
        final List<String> addresses = recipientManager.findRecipientAddressesBySearchPattern(query, SEARCH_RESULT_LIMIT);
        return addresses.stream().map(address -> {
            final UserREST user = new UserREST();
            user.setEmail(address);
            return user;
        }).collect(Collectors.toList());
    }

    /**
     * Retrieves <b>users</b> that match a given search parameter.
     *
     * @param query the search pattern; it has to be of a minimum length of three
     * @return the matching users with email and display label, or an empty list if the query is too short
     * or recipient autocompletion is disabled
     */
    @ResponseBody
    @GetMapping("/autocomplete/{query}")
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public List<DRAVANIXUser> findUserAutocompleteSuggestions(final @PathVariable String query) {
        // The length check comes first and short-circuits, so a query such as "ab" returns an
        // empty list without reading the autocompletion setting; StringUtils.length treats null as
        // 0.
        if (StringUtils.length(query) < 3 ||
                !Boolean.TRUE.equals(configManager.findValueBoolean("dravanix.recipient.autocompletion.enabled"))) {
            return List.of();
        }

        // Only email and display label are copied, so no other user data leaves this endpoint.
        return userManager.findUserBySearchPattern(query, SEARCH_RESULT_LIMIT)
                .stream()
                .map(foundUser -> {
                    final UserREST user = new UserREST();
                    user.setEmail(foundUser.getEmail());
                    user.setName(foundUser.getDisplayLabel());
                    return user;
                }).collect(Collectors.toList());
    }

    @ResponseBody
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public DRAVANIXUserWrapper findLoggedInUser() {
        // Goes through the logged-in conversion, so the caller also receives session-only fields
        // such as the SecuPass salt.
        return convertAndWrapLoggedInUser(findLoggedInUser.findLoggedInUser());
    }

    @ResponseBody
    @GetMapping(value = "/email/{email}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_ROOT', 'ROLE_USER_ADMIN') " +
            "AND @authz.checkParam(#email, 'accessUserLookupPermissionChecker')")
    public DRAVANIXUserWrapper findUserByAddress(final @PathVariable String email) throws UserNotFoundException {
        // Both the exception identifier and the message use the masked email, so the raw address
        // does not appear in the exception.
        final User user = findUserByEmail.findUserByEmail(email);
        if (user == null) {
            throw new UserNotFoundException(
                    LogMaskingUtil.anonymizeEmail(email),
                    COULD_NOT_BE_FOUND.formatted("email address", LogMaskingUtil.anonymizeEmail(email))
            );
        }
        return convertAndWrapUser(user);
    }

    /**
     * @param userIdentifier unique user identifier; Either uuid, username or email address
     * @return the user referenced by the given identifier
     */
    @Deprecated
    @ResponseBody
    @GetMapping(value = "/{userIdentifier}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_ROOT', 'ROLE_USER_ADMIN') " +
            "AND @authz.checkParam(#userIdentifier, 'accessUserLookupPermissionChecker')")
    public DRAVANIXUser findUserByBestGuess(final @PathVariable String userIdentifier) {
        // The identifier is tried as uuid, then username, then email, and the first hit wins; an
        // empty identifier or no match returns null instead of throwing.
        DRAVANIXUser user = null;
        if (StringUtils.isNotEmpty(userIdentifier)) {
            IUser foundUser = findUserByUuid.findUserByUuid(userIdentifier);
            if (foundUser == null) {
                foundUser = findUserByUsername.findUserByUsername(userIdentifier);
            }
            if (foundUser == null) {
                foundUser = findUserByEmail.findUserByEmail(userIdentifier);
            }
            if (foundUser != null) {
                // Maps with the assembler alone, so unlike the other lookups the result carries
                // none of convertUser's configuration, licensing or lock fields and is not
                // wrapped.
                user = getAssembler().map(foundUser, UserREST.class);
            }
        }
        return user;
    }

    /**
     * @deprecated Use findUserByUsernameAcceptingSlashes(...) which offers the same functionality.
     */
    @Deprecated(since = "4.56.0", forRemoval = true)
    @ResponseBody
    @GetMapping(value = "/username/{username}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#username, 'accessUserLookupPermissionChecker')")
    public DRAVANIXUserWrapper findUserByUsername(final @PathVariable String username) throws UserNotFoundException {
        // Bound from a single path segment, so a username containing a slash cannot reach this
        // method; the query-parameter variant below covers that case.
        final User user = findUserByUsername.findUserByUsername(username);
        if (user == null) {
            throw new UserNotFoundException(
                    LogMaskingUtil.anonymizeEmail(username),
                    COULD_NOT_BE_FOUND.formatted("username", LogMaskingUtil.anonymizeEmail(username))
            );
        }
        return convertAndWrapUser(user);
    }

    @ResponseBody
    @GetMapping(value = "/username", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') " +
            "AND @authz.checkParam(#username, 'accessUserLookupPermissionChecker')")
    public DRAVANIXUserWrapper findUserByUsernameAcceptingSlashes(@RequestParam final String username)
            throws UserNotFoundException {
        // Takes the username as a request parameter, so slashes in the value do not split the
        // path.
        final User user = findUserByUsername.findUserByUsername(username);
        if (user == null) {
            throw new UserNotFoundException(
                    LogMaskingUtil.anonymizeEmail(username),
                    COULD_NOT_BE_FOUND.formatted("username", LogMaskingUtil.anonymizeEmail(username))
            );
        }
        return convertAndWrapUser(user);
    }

    @ResponseBody
    @GetMapping(value = "/uuid/{uuid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserLookupPermissionChecker')")
    public DRAVANIXUserWrapper findUserByUuid(final @PathVariable("uuid") String userUuid) throws UserNotFoundException {
        // loadUserByUuid already fails through Assert for an unknown uuid.
        final IUser user = loadUserByUuid(userUuid);
        if (user == null) {
            throw new UserNotFoundException(
                    userUuid,
                    COULD_NOT_BE_FOUND.formatted("uuid", userUuid)
            );
        }
        return convertAndWrapUser(user);
    }

    @Transactional
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("/uuid/{uuid}/forcepasswordchange")
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
    public void forceUserPasswordChange(final @PathVariable("uuid") String userUuid) {
        final IUser user = loadUserByUuid(userUuid);
        auditAccountChanged.administeredAccountChanged(user, false, u -> {
            // Sets the force date to the current time in milliseconds.
            securityManager.setForceNewPasswordDateOnUserAndSave(u, System.currentTimeMillis());
            return u;
        });
    }

    /**
     * Finds possible senders for secuforms usage.
     *
     * @param query {@link String}
     * @return {@link List<RecipientSuggestion>}
     */
    @ResponseBody
    @GetMapping("/secuform/autocomplete/sender/{query}")
    @PreAuthorize("hasAnyAuthority('ROLE_SECUFORMS', 'ROLE_SENDER')")
    public List<RecipientSuggestion> getPossibleSecuFormSender(final @PathVariable String query) {
        // Addresses are matched on the lowercased query, and each one is kept only if it belongs
        // to an existing user, so fewer than five suggestions can come back; for example five
        // matches of which two have no account give three results.
        final String queryLowerCase = query.toLowerCase();
        final List<String> recipientsContainingSubstring = recipientManager.getRecipientsContainingSubstring(queryLowerCase, SEARCH_RESULT_LIMIT);
        final List<RecipientSuggestion> results = new ArrayList<>(SEARCH_RESULT_LIMIT);
        // Stops at the shorter of the address list and the limit, so a list of two addresses ends
        // the loop after i reaches 2.
        for (int i = 0; i < SEARCH_RESULT_LIMIT; i++) {
            if (recipientsContainingSubstring.size() == i) {
                break;
            }
            final String recipient = recipientsContainingSubstring.get(i);
            final User userByEmail = findUserByEmail.findUserByEmail(recipient);
            if (userByEmail != null) {
                results.add(RecipientSuggestion.forUser(userByEmail));
            }
        }
        return results;
    }

    /**
     * Finds possible recipients for secuforms usage
     *
     * @param query {@link String}
     * @return {@link List<RecipientSuggestion>}
     */
    @ResponseBody
    @GetMapping("/secuform/autocomplete/{query}")
    @PreAuthorize("hasAuthority('ROLE_SECUFORMS')")
    public List<RecipientSuggestion> getPossibleSecuFormsRecipients(final @PathVariable String query) {

        final String queryLowerCase = query.toLowerCase();
        final List<String> recipientAddresses = recipientManager.getRecipientsContainingSubstring(queryLowerCase, SEARCH_RESULT_LIMIT);
        // Up to two groups and five addresses are fetched, and the group suggestions are placed
        // first, each with its E2E compatibility flag.
        final List<IUserGroup> userGroups = recipientManager.getUserGroupsContainingSubstring(queryLowerCase, 2);
        final List<RecipientSuggestion> results = new ArrayList<>(SEARCH_RESULT_LIMIT);

        userGroups.forEach(userGroup ->
                results.add(RecipientSuggestion
                        .forGroup(userGroup, isGroupE2eCompatible.isGroupE2eCompatible(userGroup))));
        // The bound is re-evaluated as results grow. With two groups and every address resolving
        // to a user, the loop adds three users and stops at i = 3, five results in total. With no
        // groups it adds four users and stops at i = 4.
        for (int i = 0; i <= 6 - results.size(); i++) {
            if (recipientAddresses.size() > i) {
                final String recipient = recipientAddresses.get(i);
                final User userByEmail = findUserByEmail.findUserByEmail(recipient);
                if (userByEmail != null) {
                    results.add(RecipientSuggestion.forUser(userByEmail));
                }
            }
        }
        return results;
    }

    @ResponseBody
    @GetMapping(value = "/tfarecipients", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAuthority('ROLE_SENDER')")
    public DarRecipientResponse getRecipientsWhoRequireTfaForLoggedInUser() {
        // Returns the recipients that securityManager reports as needing TFA for the caller,
        // wrapped in DarRecipientResponse.
        return DarRecipientResponse.from(securityManager.findRecipientsWhoRequireTfaForLoggedInUser());
    }

    @InitBinder({"changePasswordRESTWrapper"})
    protected void initBinderDravanixCommandWrapper(final WebDataBinder binder) {
        binder.addValidators(dravanixPasswordChangeValidator);
    }

    @InitBinder({"userREST"})
    protected void initBinderDravanixUser(final WebDataBinder binder) {
        binder.addValidators(dravanixUserValidator);
    }

    @InitBinder({"userRESTWrapper"})
    protected void initBinderDravanixUserWrapper(final WebDataBinder binder) {
        binder.addValidators(dravanixUserWrapperValidator);
    }

    @InitBinder({"updateUserPhoneNumberRESTWrapper"})
    protected void initBinderDravanixUpdateUserPhoneNumberWrapper(final WebDataBinder binder) {
        binder.addValidators(dravanixUpdateUserPhoneNumberWrapperValidator);
    }

    /**
     * Shared lookup for the administrative endpoints: an unknown uuid fails through Assert with
     * the uuid in the message, instead of returning null.
     */
    private IUser loadUserByUuid(final String userUuid) {
        final IUser user = findUserByUuid.findUserByUuid(userUuid);
        Assert.notNull(user, "Could not find user for uuid [" + userUuid + "]");
        return user;
    }

    /**
     * The denyAll rule rejects any call to this setter that passes through method security;
     * Spring's autowiring is the only intended caller.
     */
    @Autowired
    @PreAuthorize("denyAll")
    public void setAuditAccountChanged(AuditAccountChanged auditAccountChanged) {
        this.auditAccountChanged = auditAccountChanged;
    }

    @Autowired
    @PreAuthorize("denyAll")
    public void setSecuPassChangeLock(SecuPassChangeLock secuPassChangeLock) {
        this.secuPassChangeLock = secuPassChangeLock;
    }

    @Autowired
    @PreAuthorize("denyAll")
    public void setAuditPasswordResetRequested(AuditPasswordResetRequested auditPasswordResetRequested) {
        this.auditPasswordResetRequested = auditPasswordResetRequested;
    }

    @Transactional
    @ResponseBody
    @DeleteMapping(value = "/uuid/{userUuid}/group/name/{groupName}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker') AND " +
            "@authz.checkParam(#groupName, 'accessExistingUserGroupPermissionChecker') AND " +
            "@authz.checkParam(#userUuid, 'canRemoveUserByUuidFromUserGroupPermissionChecker')")
    public DRAVANIXUserWrapper removeUserFromGroup(
            final @PathVariable String userUuid,
            final @PathVariable String groupName) {
        // Same lookup and group checks as addUserToGroup; the extra PreAuthorize checker decides
        // whether this user may be removed from the group at all.
        final IUser user = loadUserByUuid(userUuid);
        final IUserGroup userGroup = userGroupManager.findUserGroupByName(groupName);
        Assert.notNull(userGroup, "Could not find user group for name [" + groupName + "]");
        auditAccountChanged.administeredAccountChanged(user, false, u -> {
            securityManager.removeUserFromUserGroup(userGroup, u);
            return u;
        });
        return convertAndWrapUser(user);
    }

    @ResponseStatus(HttpStatus.OK)
    @PostMapping("/uuid/{uuid}/handleunknownpassword")
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
    public void startSelfRegistrationForUser(final @PathVariable("uuid") String userUuid) {
        final IUser user = loadUserByUuid(userUuid);
        // No change is made here, so nothing is audited; the notification goes to the loaded user.
        securityManager.sendUserDataNotification(user);
    }

    /**
     * Request fields are merged onto the entity first, so the save calls below persist the merged
     * state. New users go through the admin save of securityManager, with the password when one
     * was given. Existing users go through saveUser, so a password in an update request is merged
     * but not passed to an admin password save.
     */
    private IUser updateAndSaveUser(final IUser toUpdate, final DRAVANIXUser data, final boolean isNewUser) {
        getAssembler().merge(data, toUpdate);
        if (isNewUser) {
            if (data.getPassword() != null) {
                return securityManager.saveUserInitiatedByAdminWithNewPassword(toUpdate, data.getPassword(), false);
            } else {
                return securityManager.saveUserInitiatedByAdmin(toUpdate, false);
            }
        } else {
            return this.saveUser.saveUser(toUpdate, false);
        }
    }

    @Transactional
    @ResponseBody
    @PutMapping(value = "/uuid/{uuid}", produces = MediaType.APPLICATION_JSON_VALUE)
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
    public DRAVANIXUserWrapper updateUserByUuid(final @PathVariable("uuid") String userUuid,
                                             final @Validated @RequestBody UserRESTWrapper userWrapper) {
        final DRAVANIXUser data = userWrapper.getUser();
        Assert.notNull(data, "No user object was found in request body");
        final IUser user = loadUserByUuid(userUuid);
        // The entity returned by the audit callback, which is the result of updateAndSaveUser, is
        // what gets converted for the response.
        return convertAndWrapUser(auditAccountChanged.administeredAccountChanged(user, false, u -> updateAndSaveUser(u, data, false)));
    }

    @Transactional
    @ResponseStatus(HttpStatus.NO_CONTENT)
    @PutMapping("/language")
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public void updateLoggedInUserLanguage(final @RequestBody String language) {
        // The body is the raw request string and is not parsed as JSON.
        final IUser user = findLoggedInUser.findLoggedInUser();
        Assert.notNull(user, "No logged in user was found");
        Assert.notNullOrEmpty(language, "Language must not be null or empty");
        // Checked before and after trimming, so "  " passes the first Assert and fails the second;
        // for example " de " is stored as "de".
        final String languageTrimmed = language.trim();
        Assert.notNullOrEmpty(languageTrimmed, "Language must not be blank");
        auditAccountChanged.administeredAccountChanged(user, false, u -> {
            userManager.updateLanguageOfUser(u, languageTrimmed);
            return saveUser.saveUser(u);
        });
    }

    @ResponseStatus(HttpStatus.OK)
    @PostMapping("/changepassword")
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#passwordChangeWrapper, 'accessUserForPasswordChangePermissionChecker')")
    public void updateUserPassword(@Validated @RequestBody ChangePasswordRESTWrapper passwordChangeWrapper) {
        // The target uuid comes from the command body, and the authz checker inspects the whole
        // wrapper before this runs.
        final DRAVANIXChangePassword passwordChange = passwordChangeWrapper.getCommand();
        final IUser user = loadUserByUuid(passwordChange.getUserUuid());
        final String newPassword = passwordChange.getPassword();
        Assert.notNull(newPassword, "No password to be set was given");
        // The only audited change that passes true as the flag.
        auditAccountChanged.administeredAccountChanged(user, true,
                u -> securityManager.saveUserInitiatedByAdminWithNewPassword(u, newPassword, false));
    }

    @Transactional
    @ResponseStatus(HttpStatus.OK)
    @PutMapping("/uuid/{uuid}/state")
    @PreAuthorize("hasAnyAuthority('ROLE_USER_ADMIN', 'ROLE_ROOT') AND @authz.checkParam(#userUuid, 'accessUserPermissionChecker')")
    public void updateUserState(final @PathVariable("uuid") String userUuid,
                                final @RequestBody UserStateRESTWrapper userStateRESTWrapper) {
        final UserStateREST data = userStateRESTWrapper.getDravanixUserState();
        Assert.notNull(data, "No \"dravanixUserState\" was found in request body");
        // The flag is read before the lookup so the lambda and the log line use the same value.
        final boolean enabled = data.isEnabled();
        final IUser user = loadUserByUuid(userUuid);
        auditAccountChanged.administeredAccountChanged(user, false, u -> {
            u.setEnabled(enabled);
            return saveUser.saveUser(u);
        });
        // The actor in the log line is the caller, looked up again after the save.
        log.info("User [{}] was {} by {}.",
                user.getUuid(), enabled ? "enabled" : "disabled",
                StringUtil.createUserLogIdentifier(findLoggedInUser.findLoggedInUser()));
    }

    /**
     * Will only update phone numbers of users who are recipients requiring TFA for the logged-in user
     * and whose state is 10.
     */
    @ResponseStatus(HttpStatus.OK)
    @PostMapping("/updatephonenumbersforusers")
    @PreAuthorize("hasAuthority('ROLE_SENDER')")
    public void updatePhoneNumbersForUsers(@RequestBody @Validated UpdateUserPhoneNumberRESTWrapper updateUserPhoneNumberRESTWrapper) {
        final DRAVANIXUpdateUserPhoneNumberList updateUserPhoneNumbers = updateUserPhoneNumberRESTWrapper.getCommand();
        // Built once as a set of addresses, so each entry is checked against the caller's TFA
        // recipients by email with a constant-time lookup.
        final Set<String> recipientsWhoRequireTfa =
                securityManager.findRecipientsWhoRequireTfaForLoggedInUser().stream().map(ITransferEndpoint::getAddress).collect(Collectors.toSet());
        updateUserPhoneNumbers.getUserPhoneNumberList().forEach(userNumber -> {
            final IUser userByUuid = findUserByUuid.findUserByUuid(userNumber.getUserUuid());
            // An unknown uuid throws and stops the loop, so entries after it are not processed.
            Assert.notNull(userByUuid, "User could not be found by given uuid");
            // Users who are not among the caller's TFA recipients are skipped silently instead of
            // rejected.
            if (!recipientsWhoRequireTfa.contains(userByUuid.getEmail())) {
                return;
            }
            if (userByUuid.getState() == 10) {
                securityManager.savePhoneForUser(userByUuid, userNumber.getPhoneNumber());
            }
        });
    }

    /**
     * The same empty wrapper comes back whether or not the address belongs to an account or the
     * process could start; only the rate limit changes the response, to status 429.
     */
    @ResponseBody
    @PostMapping("/request-password-reset")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public DRAVANIXUserWrapper requestPasswordReset(@RequestBody @Validated UserRESTWrapper userRESTWrapper,
                                                 HttpServletResponse response) {

        final String email = userRESTWrapper.getUser().getEmail();

        if (tryConsumePasswordResetRequest(email)) {
            // A failure to start the process is only logged with the masked address and the error
            // code, never reported to the caller.
            userResetPasswordProcessService.startResetPasswordProcessForUser(userRESTWrapper.getUser().getEmail())
                    .ifPresent(error -> {
                        log.info("could not start reset password process for user [{}] reason: [{}]",
                                LogMaskingUtil.anonymizeEmail(userRESTWrapper.getUser().getEmail()),
                                error.getReason().getErrorCode());
                    });
        } else {
            log.info("Rate limit exceeded for request with e-mail [{}]", LogMaskingUtil.anonymizeEmail(email));
            response.setStatus(HttpStatus.TOO_MANY_REQUESTS.value());
        }
        return new UserRESTWrapper();
    }

    protected boolean tryConsumePasswordResetRequest(final String userEmail) {
        // Invalid addresses skip the bucket entirely, so no bucket is created for strings that
        // fail validation.
        final Either<?, SecutransferUserEmail> errorOrEmail = SecutransferUserEmail.from(userEmail);

        // Invalid addresses are not rate limited here
        if (Result.hasFailed(errorOrEmail)) {
            return true;
        }

        final SecutransferUserEmail validatedEmail = errorOrEmail.get();
        // Keyed by the validated form of the address, so the same bucket applies across nodes
        // sharing the proxy manager.
        final Bucket resetPasswordRequestBucket = hazelcastProxyManager
                .builder()
                .build(validatedEmail.getEmail(), passwordResetLimitConfiguration);

        // Takes one token and reports what is left in the same atomic step.
        final ConsumptionProbe consumptionProbe = resetPasswordRequestBucket.tryConsumeAndReturnRemaining(1);

        if (consumptionProbe.isConsumed()) {
            // Audited only when a token was taken; the flag is true when this request used the
            // last remaining token, for example remaining 0 after consuming the final one.
            auditPasswordResetRequested.passwordResetRequested(validatedEmail, consumptionProbe.getRemainingTokens() == 0);
        }

        return consumptionProbe.isConsumed();
    }

    @ResponseStatus(HttpStatus.OK)
    @PostMapping("/reset-password")
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public void resetPassword(@RequestBody final ChangePasswordRESTWrapper changePasswordRESTWrapper) {
        // The checks run in order: a blank ticket fails with PROCESS_TOKEN_MISSING, then an
        // expired one or one that is not a password reset ticket fails with LINK_IS_EXPIRED, all
        // before any password is touched.
        final String oneTimeToken = changePasswordRESTWrapper.getCommand().getProcessTicket();
        if (StringUtils.isBlank(oneTimeToken)) {
            throw new IllegalArgumentException(PROCESS_TOKEN_MISSING);
        }
        if (processService.isProcessExpired(oneTimeToken)) {
            throw new IllegalArgumentException(LINK_IS_EXPIRED);
        }
        if (!processManager.isPasswordResetProcess(oneTimeToken)) {
            throw new IllegalArgumentException(LINK_IS_EXPIRED);
        }

        // The password goes to the reset service unchecked here, since this body carries no
        // @Validated annotation.
        final Either<SecutransferUserError, SecutransferUser> errorOrSuccess =
                userResetPasswordService.changePassword(changePasswordRESTWrapper.getCommand().getPassword(), oneTimeToken);

        if (Result.hasFailed(errorOrSuccess)) {
            final SecutransferUserError error = errorOrSuccess.getLeft();
            // The domain error code becomes the exception message.
            throw new IllegalArgumentException(error.getReason().getErrorCode());
        } else {
            final SecutransferUser user = errorOrSuccess.get();
            // Runs only after a successful change, keyed by the user's id as a string and the
            // reset type, so a failed attempt leaves the ticket open.
            processManager.finishProcessTicketsOfTypeForUser(user.getId().getId().toString(), RESET_PASSWORD_PROCESS_TYPE_IDENTIFIER);
        }
    }
}
