/*
 * Handles links that carry an authentication key for an anonymous session. The key and the request
 * go to securityManager. If authentication fails, the user sees the expired-link message and is
 * then sent to logout. On success, a fresh CSRF token is issued and the process moves on through
 * redirectToNextStep, which reads the ticket UUID already in the session. The two protected
 * wrappers are the points where a subclass can change either redirect.
 */
package com.dravanix.webui.controller.process.authenticate;

import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.security.csrf.HttpMultiChannelCsrfTokenRepository;
import com.dravanix.webui.controller.MessageController;
import com.dravanix.webui.controller.process.BaseProcessController;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Authenticates an anonymous session by an authentication key. <br>
 * After authentication, this page will jump to the next
 * process-page.
 *
 */
@Controller
@RequestMapping("webui/authenticate.html")
@Log4j2
public class AuthenticateController extends BaseProcessController {
	public static final String PARAM_AUTH_KEY = "auth";
	private ISecurityManager securityManager;
	private HttpMultiChannelCsrfTokenRepository csrfTokenRepository;

	/**
	 * Method security admits only anonymous callers, so an already authenticated session cannot
	 * use this link.
	 */
	@PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
	@GetMapping
	public ModelAndView handleAuthenticationRequest(final HttpServletRequest req, final HttpServletResponse resp,
			@RequestParam(PARAM_AUTH_KEY) String authKey) {
		// A false result means the key was not accepted for this request. No token is issued and
		// the process does not advance.
		if (!securityManager.authenticateByAuthenticationKey(authKey, req)) {
			redirectToMsgPage(req, resp, MessageController.Message.PROCESS_LINK_EXPIRED, "/j_spring_security_logout");
			return null;
		}
		// issue new valid CSRF-Token
		csrfTokenRepository.issueToken(req, resp);
		log.debug("Authenticated session by authentication key.");
		// The CSRF token has been issued before this point. redirectToNextStep writes the redirect
		// itself and returns null.
		return superRedirectToNextStep(req, resp);
	}

	@Autowired
	public void setSecurityManager(@Qualifier("securityManager") final ISecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	@Autowired
	public void setCsrfTokenRepository(HttpMultiChannelCsrfTokenRepository csrfTokenRepository) {
		this.csrfTokenRepository = csrfTokenRepository;
	}

	/**
	 * Redirects to the next process step; can be overridden.
	 * @param req
	 * @param resp
	 * @return
	 */
	protected ModelAndView superRedirectToNextStep(HttpServletRequest req, HttpServletResponse resp) {
		// A subclass can send a successfully authenticated user somewhere other than the next
		// process step.
		return redirectToNextStep(req, resp);
	}

	/**
	 * Redirects to the message page; can be overridden.
	 * @param req
	 * @param resp 
	 * @param message 
	 * @param destinationAfterSeenMessageId 
	 */
	protected void redirectToMsgPage(HttpServletRequest req, HttpServletResponse resp, MessageController.Message message, String destinationAfterSeenMessageId) {
		// This calls RedirectUtil directly instead of the base doRedirectToMessagePage, so
		// overriding that base method does not change this path.
		RedirectUtil.redirectToMessagePage(req, resp, message, destinationAfterSeenMessageId);
	}
}
