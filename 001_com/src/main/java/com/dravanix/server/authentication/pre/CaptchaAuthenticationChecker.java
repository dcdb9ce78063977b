/*
 * Runs before credentials are checked and enforces a captcha for principals that the captcha
 * manager marks as needing one. System-managed users are exempted, and the exemption is registered
 * with the manager. A principal the manager admits with an already solved captcha passes, and the
 * request is tagged with ADMITTED_BY_CAPTCHA. Otherwise the captcha typed by the user is validated
 * against the generated one from the web authentication details. Any failure throws
 * CaptchaAuthenticationException.
 */
package com.dravanix.server.authentication.pre;

import com.dravanix.server.authentication.CurrentRequest;
import com.dravanix.server.authentication.details.CustomWebAuthenticationDetails;
import com.dravanix.server.authentication.exception.aborting.CaptchaAuthenticationException;
import com.dravanix.server.manager.captcha.CaptchaVerificationService;
import com.dravanix.server.manager.captcha.ICaptchaManager;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;

import org.springframework.core.annotation.Order;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

@Component("captchaAuthChecker")
@Order(2)
@RequiredArgsConstructor
public class CaptchaAuthenticationChecker implements PreAuthenticationChecker {
	/**
	 * Request attribute that is set to the principal name when the login was admitted because the
	 * captcha manager already holds a solved captcha for that principal.
	 */
	public static final String ADMITTED_BY_CAPTCHA = CaptchaAuthenticationChecker.class.getName() + ".admittedByCaptcha";

	private final ICaptchaManager captchaManager;

	private final IUserRepository userRepository;

	private final CaptchaVerificationService captchaVerificationService;

	@Override
	public void checkAuthentication(Authentication authentication) throws AuthenticationException {
		final var principal = authentication.getName();

		// The required check comes first, so the user repository is queried only for principals
		// that would otherwise need a captcha.
		if (!captchaManager.isCaptchaRequired(principal) || isExemptSystemUser(principal)) {
			return;
		}

		if (captchaManager.admitWithSolvedCaptcha(principal)) {
			// The attribute is set only when a current request exists; without one the admission
			// still succeeds.
			CurrentRequest.retrieveCurrentRequest().ifPresent(req -> req.setAttribute(ADMITTED_BY_CAPTCHA, principal));
		} else {
			verifyGivenCaptcha(authentication.getDetails());
		}
	}

	/**
	 * A system-managed user is exempted from captcha.
	 */
	private boolean isExemptSystemUser(String username) {
		if (!userRepository.existsByUsernameAndSystemManagedUserTrue(username)) {
			return false;
		}
		// register the captcha exemption for the system managed user
		captchaManager.registerCaptchaExemption(username);
		return true;
	}

	/**
	 * @throws CaptchaAuthenticationException if captcha was wrong or not present
	 */
	private void verifyGivenCaptcha(Object authDetails) {
		// Only web authentication details carry the user-given and the generated captcha; any
		// other type, or null, fails below with a message naming which case occurred.
		if (authDetails instanceof CustomWebAuthenticationDetails details) {
			if (!captchaVerificationService.validateLoginCaptcha(details.getUserGivenCaptcha(), details.getGeneratedCaptcha())) {
				throw new CaptchaAuthenticationException("User given captcha does not equal the generated captcha!");
			}
			return;
		}

		String message = authDetails == null
				? "Authentication details are null; captcha validation requires web authentication details!"
				: "Authentication details of type '" + authDetails.getClass().getName() + "' does not contain captcha details!";
		throw new CaptchaAuthenticationException(message);
	}
}
