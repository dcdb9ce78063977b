/*
 * Wraps an AccessDeniedHandler so that each denial reaching it is first passed to
 * AuditAccessDenied.recordDenial and then answered by the wrapped handler. The public constructor
 * wraps Spring's AccessDeniedHandlerImpl, while the package-private one accepts any delegate.
 */
package com.dravanix.server.security.audit;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;

/**
 * Decorator for {@link AccessDeniedHandler} in the security filter chain
 * ({@code ExceptionTranslationFilter}): records the actual denial in the audit
 * and delegates the standard response handling (403) to the inner handler.
 */
public class RecordingAccessDeniedHandler implements AccessDeniedHandler {

	private final AuditAccessDenied auditAccessDenied;
	private final AccessDeniedHandler delegate;

	/**
	 * Delegates to the standard {@link AccessDeniedHandlerImpl}.
	 */
	public RecordingAccessDeniedHandler(AuditAccessDenied auditAccessDenied) {
		this(auditAccessDenied, new AccessDeniedHandlerImpl());
	}

	/**
	 * Package-private so a different delegate can be supplied from within this package.
	 */
	RecordingAccessDeniedHandler(AuditAccessDenied auditAccessDenied, AccessDeniedHandler delegate) {
		this.auditAccessDenied = auditAccessDenied;
		this.delegate = delegate;
	}

	@Override
	public void handle(HttpServletRequest request, HttpServletResponse response,
	                   AccessDeniedException accessDeniedException) throws IOException, ServletException {
		// Order: record first, then respond; a recording failure must not prevent the response.
		auditAccessDenied.recordDenial(request, accessDeniedException);
		// recordDenial catches and logs every Exception itself and sets the recorded marker on the
		// request, so a second pass for the same request skips recording but still reaches this
		// call.
		delegate.handle(request, response, accessDeniedException);
	}
}
