package com.dravanix.security.savedrequest;

import java.util.Optional;

import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.stereotype.Component;

/**
 * The request that sent the user to the login (or to single sign-on), kept in the session until
 * the login succeeds; the success handler redirects there and, for REST logins, names it in the
 * Redirect-Url header and then forgets it.
 */
@Component
public class LoginRedirectRequestCache extends HttpSessionRequestCache implements LoginRedirectRequestCacheCustomizer {

    @Override
    public Optional<RequestCache> requestCache() {
        return Optional.of(this);
    }
}
