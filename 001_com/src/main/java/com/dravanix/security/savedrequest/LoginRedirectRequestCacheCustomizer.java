package com.dravanix.security.savedrequest;

import java.util.Optional;

import org.springframework.security.web.savedrequest.RequestCache;

/**
 * Hands the login success handler the request cache that holds where to go after the login, where
 * one is configured.
 */
public interface LoginRedirectRequestCacheCustomizer {

    Optional<RequestCache> requestCache();
}
