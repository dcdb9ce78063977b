/*
 * Answers a request the main security chain refuses: records the denial in the audit, then gives
 * a REST call a plain 403 and forwards a web UI request to the access-denied page.
 */
package com.dravanix.security.handler;

import com.dravanix.server.security.audit.AuditAccessDenied;
import com.dravanix.server.rest.RestUtil;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.web.access.AccessDeniedHandler;
import org.springframework.security.web.access.AccessDeniedHandlerImpl;
import org.springframework.stereotype.Component;

/**
 * Spring Security chains, such as the SecuMails one, use this handler once a request is
 * authenticated but lacks the required authority.
 */
@Component
public class RestAccessDeniedHandler implements AccessDeniedHandler {

    /**
     * The audit service records each denial before the response is written.
     */
    private final AuditAccessDenied auditAccessDenied;
    /**
     * With no error page set, AccessDeniedHandlerImpl answers with a 403 error status and nothing
     * more.
     */
    private final AccessDeniedHandlerImpl restHandler = new AccessDeniedHandlerImpl();
    /**
     * With an error page set, the request is forwarded there with status 403 and the exception
     * kept as a request attribute.
     */
    private final AccessDeniedHandlerImpl webUiHandler = new AccessDeniedHandlerImpl();

    /**
     * accessDeniedUrl is the page that web UI requests are forwarded to.
     */
    public RestAccessDeniedHandler(AuditAccessDenied auditAccessDenied, @Qualifier("accessDeniedUrl") String accessDeniedUrl) {
        this.auditAccessDenied = auditAccessDenied;
        // AccessDeniedHandlerImpl rejects an error page that does not start with "/".
        webUiHandler.setErrorPage(accessDeniedUrl);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, AccessDeniedException accessDeniedException)
            throws IOException, ServletException {
        // The denial is audited first, so it is recorded even when the delegate writes nothing
        // because the response is already committed.
        auditAccessDenied.recordDenial(request, accessDeniedException);
        (RestUtil.isRestCall(request) ? restHandler : webUiHandler).handle(request, response, accessDeniedException);
    }
}
