/*
 * Replaces a full user entity inside an Authentication with a small UserPrincipal before the
 * session is stored, and can later rebuild such an authentication with a new session revision.
 * slim resolves the principal through resolveSlimPrincipal and then re-creates the token through
 * rebuildWithPrincipal. Both public entry points share that rebuild step, so a token type it does
 * not recognize comes back as is.
 */
package com.dravanix.server.authentication;

import com.dravanix.security.kerberos.KerberosAuthenticationToken;
import com.dravanix.server.model.Role;
import com.dravanix.server.model.User;
import com.dravanix.server.model.UserDetailsWrapper;

import java.util.Collection;
import java.util.List;

import lombok.experimental.UtilityClass;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.saml2.provider.service.authentication.Saml2Authentication;

/**
 * Reduces an authenticated principal to a {@link UserPrincipal} (uuid, username, email, granted
 * authorities, enabled flag and session revision), so a persisted session does not serialize the
 * whole user entity.
 *
 * <p>Typed authentications ({@link Saml2Authentication},
 * {@link UsernamePasswordAuthenticationToken}, {@code KerberosAuthenticationToken}) are rebuilt
 * around the slim principal; username/password and Kerberos tokens both become
 * {@link UsernamePasswordAuthenticationToken}s. {@link Role} authorities are replaced by
 * {@link SimpleGrantedAuthority}s. Other authentication types are returned unchanged.
 */
@Log4j2
@UtilityClass
public class SlimSessionAuthentication {

    public static Authentication slim(Authentication authentication) {
        if (authentication == null) {
            // Null passes through unchanged.
            return authentication;
        }
        // An existing UserPrincipal is returned here as well, so an already-slim token is still
        // rebuilt, which converts any remaining Role authorities.
        var slim = resolveSlimPrincipal(authentication);
        return slim == null ? authentication : rebuildWithPrincipal(authentication, slim);
    }

    /**
     * Rebuilds an authentication whose principal is a {@link UserPrincipal} with the given
     * session-revision, keeping its authorities. Other authentications are returned unchanged;
     * unlike {@link #slim} this never unwraps a full {@code User}.
     */
    public static Authentication withSessionRevision(Authentication authentication, String revision) {
        if (authentication.getPrincipal() instanceof UserPrincipal principal) {
            // Authorities are copied from the principal as strings, because UserPrincipal is
            // constructed from authority names.
            var authorities = principal.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
            return rebuildWithPrincipal(authentication, new UserPrincipal(
                    principal.getUserUuid(), principal.getUsername(), principal.getEmail(),
                    authorities, principal.isEnabled(), revision));
        }
        return authentication;
    }

    private static UserPrincipal resolveSlimPrincipal(Authentication authentication) {
        var principal = authentication.getPrincipal();
        if (principal instanceof UserPrincipal userPrincipal) {
            return userPrincipal;
        }
        // A principal that is neither a User nor a wrapped User gives null, and slim then returns
        // the authentication unchanged.
        var user = unwrapUser(principal);
        return user == null ? null : toSlimPrincipal(authentication, user);
    }

    private static User unwrapUser(Object principal) {
        // A wrapper whose details are not a User fails both checks and yields null.
        if (principal instanceof UserDetailsWrapper wrapper
                && wrapper.getUserDetails() instanceof User user) {
            return user;
        }
        return principal instanceof User user ? user : null;
    }

    private static UserPrincipal toSlimPrincipal(Authentication authentication, User user) {
        // Authorities come from the authentication rather than the user, so the slim principal
        // carries exactly what the token was granted.
        var authorities = authentication.getAuthorities().stream().map(GrantedAuthority::getAuthority).toList();
        return new UserPrincipal(user.getUuid(), user.getUsername(), user.getEmail(),
                authorities, user.isEnabled(), user.getSessionRevision());
    }

    private static Authentication rebuildWithPrincipal(Authentication authentication, UserPrincipal slimPrincipal) {
        return switch (authentication) {
            case Saml2Authentication saml -> {
                // The SAML response is kept; only the principal and authorities change, and the
                // details are copied across.
                var slim = new Saml2Authentication(
                        slimPrincipal, saml.getSaml2Response(), slimAuthorities(saml.getAuthorities()));
                slim.setDetails(saml.getDetails());
                yield slim;
            }
            case UsernamePasswordAuthenticationToken upat -> slimToken(slimPrincipal, upat);
            // A Kerberos token is rebuilt as a username/password token, so a check for
            // KerberosAuthenticationToken no longer matches after slimming.
            case KerberosAuthenticationToken kat -> slimToken(slimPrincipal, kat);
            default -> {
                // The warning fires only for unrecognized types whose principal is still a full
                // User; an unrecognized type that already holds a UserPrincipal is returned
                // silently.
                if (!(authentication.getPrincipal() instanceof UserPrincipal)) {
                    log.warn("Authentication of type [{}] carries a full User principal that was not slimmed; the persisted session will retain the full entity",
                            authentication.getClass().getName());
                }
                yield authentication;
            }
        };
    }

    private static Authentication slimToken(UserPrincipal slimPrincipal, Authentication source) {
        // Credentials are set to null, so no password or ticket is kept in the session;
        // authenticated() marks the new token as authenticated.
        var slim = UsernamePasswordAuthenticationToken.authenticated(
                slimPrincipal, null, slimAuthorities(source.getAuthorities()));
        slim.setDetails(source.getDetails());
        return slim;
    }

    private static List<GrantedAuthority> slimAuthorities(Collection<? extends GrantedAuthority> authorities) {
        // Role instances become SimpleGrantedAuthority objects with the same authority string, and
        // other authorities are kept as they are. The result is an unmodifiable list.
        return authorities.stream()
                .map(a -> a instanceof Role ? (GrantedAuthority) new SimpleGrantedAuthority(a.getAuthority()) : a)
                .toList();
    }
}
