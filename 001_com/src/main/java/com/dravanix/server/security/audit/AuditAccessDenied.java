package com.dravanix.server.security.audit;

import com.dravanix.audit.Audit;
import com.dravanix.audit.domain.model.AuditDetails;

import jakarta.servlet.http.HttpServletRequest;

import java.util.regex.Pattern;

import lombok.Generated;
import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.authorization.AuthorizationDeniedException;
import org.springframework.security.authorization.ExpressionAuthorizationDecision;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.csrf.CsrfException;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerMapping;

/**
 * Records {@code AUTHORIZATION/ACCESS_DENIED} audit events when authenticated users are denied
 * access. Denials without a logged in user are not recorded.
 */
@Component
@RequiredArgsConstructor
public class AuditAccessDenied {

	@Generated
    private static final Logger log = LogManager.getLogger(AuditAccessDenied.class);

	/** Request attribute that marks a denial as already recorded, so it is recorded only once */
	public static final String RECORDED_ATTRIBUTE = AuditAccessDenied.class.getName() + ".RECORDED";

	private static final String REASON_FORBIDDEN = "FORBIDDEN";
	private static final String REASON_CSRF = "CSRF";

	// Length caps for the recorded values
	private static final int MAX_PATH_LENGTH = 255;
	private static final int MAX_EXPRESSION_LENGTH = 1000;

	private static final Pattern CONTROL_CHARS = Pattern.compile("\\p{Cntrl}");

	/** Marks a request as already recorded. */
	public static void markRecorded(HttpServletRequest request) {
		request.setAttribute(RECORDED_ATTRIBUTE, Boolean.TRUE);
	}

	private final AuthenticationTrustResolverImpl trustResolver = new AuthenticationTrustResolverImpl();

	private final Audit audit;

	/** Records the denied access; only for authenticated, non-anonymous requests. */
	public void recordDenial(HttpServletRequest request,
	                         AccessDeniedException exception) {
		try {
			if (request.getAttribute(RECORDED_ATTRIBUTE) != null) {
				return;
			}
			markRecorded(request);

			Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
			if (authentication == null || trustResolver.isAnonymous(authentication)) {
				return;
			}

			if (!audit.isRecordingEnabled()) {
				return;
			}

			AuditDetails.Builder builder = AuditDetails.builder()
				.with(AuthorizationAuditColumn.HTTP_METHOD, request.getMethod())
				.with(AuthorizationAuditColumn.PATH, path(request))
				.with(AuthorizationAuditColumn.REASON,
					exception instanceof CsrfException ? REASON_CSRF : REASON_FORBIDDEN);

			String expressionText = expression(exception);
			if (expressionText != null) {
				builder.with(AuthorizationAuditColumn.EXPRESSION, expressionText);
			}

			audit.record(AuthorizationAuditEventType.ACCESS_DENIED, builder.build());
		} catch (Exception e) {
			// Auditing must never supersede the actual access denial
			log.warn("Could not record access denied audit event", e);
		}
	}

	/**
	 * The pattern of the matched route (e.g. {@code /api/account/{uuid}}) after being sanitized of
	 * control characters. For denials outside of a handler mapping, the raw URI without context
	 * path.
	 */
	private static String path(HttpServletRequest request) {
		Object bestPattern = request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
		if (bestPattern instanceof String pattern && !pattern.isEmpty()) {
			return truncate(CONTROL_CHARS.matcher(pattern).replaceAll(""), MAX_PATH_LENGTH);
		}
		String uri = request.getRequestURI() == null ? "" : request.getRequestURI();
		String contextPath = request.getContextPath();
		if (contextPath != null && !contextPath.isEmpty() && uri.startsWith(contextPath)) {
			uri = uri.substring(contextPath.length());
		}
		return truncate(CONTROL_CHARS.matcher(uri).replaceAll(""), MAX_PATH_LENGTH);
	}

	private static String expression(AccessDeniedException exception) {
		if (exception instanceof AuthorizationDeniedException authorizationDenied
			&& authorizationDenied.getAuthorizationResult()
			instanceof ExpressionAuthorizationDecision decision) {
			return truncate(decision.getExpression().getExpressionString(),
				MAX_EXPRESSION_LENGTH);
		}
		return null;
	}

	private static String truncate(String value, int max) {
		return value.length() <= max ? value : value.substring(0, max);
	}
}
