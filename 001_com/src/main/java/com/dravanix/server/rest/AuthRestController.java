/*
 * Maps /api/2/auth, the REST clients' login. The Basic or JSON-body login itself runs in the main
 * chain (CustomBasicAuthenticationFilter), whose success handler sets the session, the fresh
 * anticsrfattr and Redirect-Url; this answers the logged-in request with 200 and hands it to
 * OutlookUpdateCounterService, which notes an outdated Outlook add-in.
 */
package com.dravanix.server.rest;

import com.dravanix.server.authentication.IAuthenticationRetriever;
import com.dravanix.server.service.OutlookUpdateCounterService;

import jakarta.servlet.http.HttpServletRequest;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.security.core.Authentication;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/2/auth")
@RequiredArgsConstructor
public class AuthRestController {

    private final IAuthenticationRetriever authenticationRetriever;
    private final OutlookUpdateCounterService outlookUpdateCounterService;

    @PreAuthorize("isFullyAuthenticated()")
    @RequestMapping(method = {RequestMethod.GET, RequestMethod.POST})
    public void authenticated(final HttpServletRequest request, final Authentication authentication) {
        authenticationRetriever.retrieveAuthenticatedUserUuid(authentication)
                .ifPresent(userUuid -> outlookUpdateCounterService.handleRequest(request, userUuid));
    }
}
