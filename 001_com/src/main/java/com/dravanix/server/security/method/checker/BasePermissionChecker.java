/*
 * Provides the common flow of all permission checks. checkPermission enforces the
 * requireLoggedInUser and requireArgument hooks, then sends a single argument to the subclass's
 * check or a collection to check element by element. It then calls handlePermissionCheckFinished,
 * whose failures are logged and never change the result. Helpers extract UUIDs from supported
 * argument types and test authorities. They also compute which roles a target user may not hold
 * for the caller to see them. Repositories and the authority provider are injected through setters
 * and shared with subclasses.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.config.authority.IAuthorityProvider;
import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.persistence.node.IShareRepository;
import com.dravanix.server.persistence.user.IUserGroupRepository;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Base implementation for every permission checker.
 * All functionality that should be supported by every permission checker should be implemented here.
 */
@Log4j2
public abstract class BasePermissionChecker implements IPermissionChecker {

    /**
     * These are protected so subclasses can query them directly, as
     * AccessDescriptorCreatePermissionChecker does with shareRepository.
     */
    protected IUserGroupRepository userGroupRepository;
    protected IShareRepository shareRepository;

    /**
     * If this is null, authorities come from the user's own roles; see hasEffectiveAuthority.
     */
    private IAuthorityProvider effectiveAuthorityProvider;

    /**
     * This method should be overwritten by every permission checker. It should consist of the actual check routine.
     *
     * @param loggedInUser the user to check against
     * @param arg          the concrete object to check against
     * @return true if permission check was successful
     */
    protected abstract boolean check(IUser loggedInUser, Object arg);

    /**
     * Call this method to start a permission check.
     *
     * @param loggedInUser user to check against
     * @param arg          object to check against or a collection of these
     * @return true if permission check was successful
     */
    @Override
    public boolean checkPermission(IUser loggedInUser, Object arg) {
        // Missing required input throws instead of denying. Subclasses that turn these hooks off
        // must handle null in check.
        if (requireLoggedInUser() && loggedInUser == null) {
            throw new IllegalArgumentException("There was no logged in user given. Evaluation of permission impossible!");
        }
        if (requireArgument() && arg == null) {
            throw new IllegalArgumentException("There was no object given to check permission for logged in user. Evaluation of permission impossible!");
        }
        final boolean permissionGranted;
        if (arg instanceof Collection<?> argList) {
            // Collections are handled element by element: for [a, b, c] with b denied, c is never
            // checked and the result is false.
            permissionGranted = hasUserAccessForCollection(loggedInUser, argList);
        } else {
            permissionGranted = check(loggedInUser, arg);
        }
        try {
            // The deny flag is the inverted result. Any exception from the hook is logged and the
            // computed result is still returned.
            handlePermissionCheckFinished(loggedInUser, arg, !permissionGranted);
        } catch (Exception e) {
            log.error("Error during handle permission check for argument type {} and result {}", (arg == null) ? null : arg.getClass().getName(), permissionGranted, e);
        }
        return permissionGranted;
    }

    private boolean hasUserAccessForCollection(IUser loggedInUser, final Collection<?> argList) {
        // An empty collection is always granted, before check is ever called.
        return argList.isEmpty() || argList.stream().allMatch(a -> check(loggedInUser, a));
    }

    protected <T extends IUUIDAware> String extractUuidFromArgument(Object argument, Class<T> expectedArgumentClass) {
        // A String passes verifyObject trivially and is returned unchanged, without a check of its
        // format. Other objects must be instances of the expected class, or
        // IllegalArgumentException is thrown.
        return switch (argument) {
            case null -> null;
            case UUID uuid -> uuid.toString();
            case String string -> verifyObject(string, String.class);
            default -> verifyObject(argument, expectedArgumentClass).getUuid();
        };
    }

    protected abstract Class<? extends IUUIDAware> getArgumentType();

    protected String getUuid(Object arg) {
        // Checkers whose getArgumentType returns null get a null UUID here instead of an
        // exception.
        if (arg == null || getArgumentType() == null) {
            return null;
        }
        return extractUuidFromArgument(arg, getArgumentType());
    }

    /**
     * Gets called every time a permission check has finished.
     * Note: This method only logs denied permissions.
     *
     * @param loggedInUser the user to check against
     * @param object       the concrete object to check against
     * @param deny         true if permission is denied
     */
    protected void handlePermissionCheckFinished(IUser loggedInUser, Object object, boolean deny) {
        // Only denials are logged, and only at debug level.
        if (deny && log.isDebugEnabled()) {
            String uuid = "N/A";
            if (object instanceof IUUIDAware) {
                // For an IUUIDAware that is not of the argument type, verifyObject throws;
                // checkPermission catches and logs that.
                uuid = getUuid(object) != null ? getUuid(object) : uuid;
            } else {
                // Strings, UUIDs and collections all land here, even when a UUID could be
                // extracted from them.
                uuid = "Not UUIDAware";
            }
            String argType = "N/A";
            if (getArgumentType() != null) {
                argType = getArgumentType().getSimpleName();
            }
            log.debug("Permission denied for user [{}] due {} restrictions [uuid: {} / argType: {}]", loggedInUser.getUuid(), getClass().getSimpleName(), uuid, argType);
        }
    }

    protected boolean requireArgument() {
        return true;
    }

    protected boolean requireLoggedInUser() {
        return true;
    }

    protected boolean hasEffectiveAuthority(IUser loggedInUser, String authority) {
        if (effectiveAuthorityProvider == null) {
            // With a provider, only its authority set is used and loggedInUser is not read.
            return loggedInUser.isMemberOfRole(authority);
        }
        return effectiveAuthorityProvider.findAuthorities().contains(authority);
    }


    /**
     * Returns roles a target user must not hold for the caller to see them. ROOT gives an empty
     * set and ADMIN gives {ROLE_ROOT}. USER_ADMIN without ADMIN gives {ROOT, ADMIN, AUDITOR}, and
     * a caller with none of these gets an exception. The empty Set.of result is immutable.
     */
    protected Set<String> calculateRolesLoggedInUserIsNotAllowedToAccess(IUser loggedInUser) {
        // ROOT can access every role
        if (hasEffectiveAuthority(loggedInUser, "ROLE_ROOT")) {
            return Set.of();
        }
        final Set<String> rolesLoggedInUserIsNotAllowedToAccess = new HashSet<>();
        // only ROOT may access root roles
        rolesLoggedInUserIsNotAllowedToAccess.add("ROLE_ROOT");
        if (!hasEffectiveAuthority(loggedInUser, "ROLE_ADMIN")) {
            // non-admins may not access admin or auditor roles
            rolesLoggedInUserIsNotAllowedToAccess.add("ROLE_ADMIN");
            rolesLoggedInUserIsNotAllowedToAccess.add("ROLE_AUDITOR");
            if (!hasEffectiveAuthority(loggedInUser, "ROLE_USER_ADMIN")) {
                // Callers must confirm ROLE_USER_ADMIN first, as the user access checkers do, or
                // this throws.
                throw new IllegalArgumentException("Logged in user has no authority to access user administration roles");
            }
        }
        return rolesLoggedInUserIsNotAllowedToAccess;
    }

    @Autowired
    public void setShareRepository(IShareRepository shareRepository) {
        this.shareRepository = shareRepository;
    }

    @Autowired
    public void setUserGroupRepository(IUserGroupRepository userGroupRepository) {
        this.userGroupRepository = userGroupRepository;
    }

    @Autowired
    public void setEffectiveAuthorityProvider(IAuthorityProvider effectiveAuthorityProvider) {
        this.effectiveAuthorityProvider = effectiveAuthorityProvider;
    }

    protected <T> T verifyObject(Object obj, Class<T> expectedObjType) {
        Class<?> loggedInObjectType = obj.getClass();
        // The runtime class is tested, so subclasses of the expected type pass, and the cast below
        // rests on this test. A null obj throws NullPointerException on getClass.
        if (expectedObjType.isAssignableFrom(loggedInObjectType)) {
            return (T) obj;
        }
        throw new IllegalArgumentException("'" + loggedInObjectType + "' is not of expected type '" + expectedObjType + "'. Evaluation of permission impossible!");
    }
}
