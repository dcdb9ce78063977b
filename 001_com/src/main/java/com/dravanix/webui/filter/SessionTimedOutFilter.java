/*
 * Catches requests whose requested session id the container no longer recognizes. For those it
 * creates a fresh session and either answers REST calls with 401 or redirects to /login, without
 * continuing the chain. The one exception is the SSO path while SSO is switched off in
 * configuration: it passes through with no new session. That check runs before the session is
 * created. Requests with no session id, or with a valid one, go straight down the chain.
 */
package com.dravanix.webui.filter;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.security.config.KerberosSecurityConfiguration;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.log4j.Log4j2;

/**
 * Handles requests whose requested session id is no longer valid: a new session is created and
 * REST calls get 401, other requests are redirected to the login page.
 */
@Log4j2
public class SessionTimedOutFilter extends DravanixServletFilter {
	/**
	 * Used only to read the SSO switch, which is looked up on every matching request and not
	 * cached.
	 */
	private final LoadConfigService loadConfigService;
	
	public SessionTimedOutFilter(String name, LoadConfigService loadConfigService) {
		super(name);
		this.loadConfigService = loadConfigService;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		var httpRequest = (HttpServletRequest)request;
		var httpResponse = (HttpServletResponse)response;
		
		// Both conditions are needed: a request with no session cookie has a null id and is passed
		// on, not treated as timed out.
		if(httpRequest.getRequestedSessionId() != null && !httpRequest.isRequestedSessionIdValid()) {
			if (isDisabledSsoRequest(httpRequest)) {
				// The SSO endpoint is disabled by configuration: pass the request on without creating a session.
				chain.doFilter(request, response);
				return;
			}
			// JSESSIONID exists but is unknown to tomcat => session has been invalidated
			httpRequest.getSession(true); // create new empty session
			// Neither branch calls the chain, so the original request is not processed after a
			// timeout.
			if(RestUtil.isRestCall(httpRequest)) {
				log.info("Session timed out. REST call is not authorized.");
				httpResponse.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
			}
			else {
				log.info("Session timed out. Redirecting to session timed out page");
				String sessionTimedOutPage = "/login";
				RedirectUtil.redirectToPage(httpRequest, httpResponse, sessionTimedOutPage);
			}
			
		}
		else {
			chain.doFilter(request, response);
		}
	}

	/**
	 * True only when the path matches SSO_PATH and "dravanix.sso.enabled" reads false. An enabled SSO
	 * path gets the normal timeout handling.
	 */
	private boolean isDisabledSsoRequest(HttpServletRequest request) {
		return KerberosSecurityConfiguration.SSO_PATH.matches(request)
				&& !loadConfigService.loadValueBooleanPrimitive("dravanix.sso.enabled");
	}
}
