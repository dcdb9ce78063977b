/*
 * Logs in the Windows account that the Negotiate handshake (ProvideWaffleAuthenticationFilter)
 * established on an /sso request, while single sign-on is switched on: the account name without
 * its domain goes to the chained authentication manager as a KerberosAuthenticationToken. Without
 * an established account it sends the Negotiate challenge. A successful login gets a new session
 * id and CSRF token, runs the chained success handler, and is then redirected to the target saved
 * before the sign-on (StoreRedirectTargetBeforeSSOFilter), or to the start page; a login without
 * ROLE_UI_USER goes on down the chain, whose rule sends it to the access-denied page.
 */
package com.dravanix.security.kerberos;

import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.server.util.SsoPropertyHolder;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AbstractAuthenticationProcessingFilter;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;
import org.springframework.security.web.authentication.session.ChangeSessionIdAuthenticationStrategy;
import org.springframework.security.web.authentication.session.CompositeSessionAuthenticationStrategy;
import org.springframework.security.web.context.DelegatingSecurityContextRepository;
import org.springframework.security.web.context.HttpSessionSecurityContextRepository;
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository;
import org.springframework.security.web.csrf.CsrfAuthenticationStrategy;
import org.springframework.security.web.csrf.CsrfTokenRepository;
import org.springframework.security.web.csrf.CsrfTokenRequestHandler;
import org.springframework.security.web.savedrequest.HttpSessionRequestCache;
import org.springframework.security.web.savedrequest.RequestCache;
import org.springframework.security.web.savedrequest.SavedRequest;
import org.springframework.security.web.util.matcher.RequestMatcher;

@Log4j2
public class KerberosSsoAuthenticationFilter extends AbstractAuthenticationProcessingFilter {

    private final SsoPropertyHolder ssoPropertyHolder;
    private final AuthenticationEntryPoint negotiateEntryPoint;
    /**
     * The session's saved request, where the login redirect cache keeps it too.
     */
    private final RequestCache requestCache = new HttpSessionRequestCache();

    public KerberosSsoAuthenticationFilter(RequestMatcher requiresAuthenticationRequestMatcher,
                                           SsoPropertyHolder ssoPropertyHolder,
                                           AuthenticationManager authenticationManager,
                                           AuthenticationSuccessHandler successHandler,
                                           AuthenticationEntryPoint negotiateEntryPoint,
                                           CsrfTokenRepository tokenRepository,
                                           CsrfTokenRequestHandler csrfTokenRequestHandler) {
        super(requiresAuthenticationRequestMatcher, authenticationManager);
        this.ssoPropertyHolder = ssoPropertyHolder;
        this.negotiateEntryPoint = negotiateEntryPoint;
        setAuthenticationSuccessHandler(successHandler);
        setSecurityContextRepository(new DelegatingSecurityContextRepository(
                new RequestAttributeSecurityContextRepository(), new HttpSessionSecurityContextRepository()));
        CsrfAuthenticationStrategy csrfAuthenticationStrategy = new CsrfAuthenticationStrategy(tokenRepository);
        csrfAuthenticationStrategy.setRequestHandler(csrfTokenRequestHandler);
        setSessionAuthenticationStrategy(new CompositeSessionAuthenticationStrategy(List.of(
                new ChangeSessionIdAuthenticationStrategy(), csrfAuthenticationStrategy)));
    }

    @Override
    protected boolean requiresAuthentication(HttpServletRequest request, HttpServletResponse response) {
        return ssoPropertyHolder.isSsoEnabled() && super.requiresAuthentication(request, response);
    }

    @Override
    public Authentication attemptAuthentication(HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException {
        if (!(request.getAttribute(ProvideWaffleAuthenticationFilter.WINDOWS_ACCOUNT_ATTRIBUTE) instanceof String account)) {
            negotiateEntryPoint.commence(request, response, null);
            return null;
        }
        // "DOMAIN\\user" as Windows names it; the directories know the user part
        String username = account.contains("\\") ? StringUtils.substringAfterLast(account, "\\") : account;
        KerberosAuthenticationToken token = new KerberosAuthenticationToken(username);
        token.setDetails(new CustomWebAuthenticationDetails(request));
        return getAuthenticationManager().authenticate(token);
    }

    @Override
    protected void successfulAuthentication(HttpServletRequest request, HttpServletResponse response, FilterChain chain,
                                            Authentication authResult) throws IOException, ServletException {
        super.successfulAuthentication(request, response, chain, authResult);
        // the success handler redirects nowhere under /sso, and REST calls get their answer from it
        if (response.isCommitted() || RestUtil.isRestCall(request)) {
            return;
        }
        if (!AuthorityUtils.authorityListToSet(authResult.getAuthorities()).contains("ROLE_UI_USER")) {
            chain.doFilter(request, response);
            return;
        }
        SavedRequest savedRequest = requestCache.getRequest(request, response);
        requestCache.removeRequest(request, response);
        String target = savedRequest != null ? savedRequest.getRedirectUrl() : request.getContextPath() + "/";
        log.debug("Single sign-on of '{}' succeeded, redirecting to {}", authResult.getName(), target);
        response.sendRedirect(target);
    }
}
