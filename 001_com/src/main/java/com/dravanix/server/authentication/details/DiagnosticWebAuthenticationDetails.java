/*
 * The web authentication details the server logs and audits: besides the remote address and
 * session id of Spring's details, the request's user agent made safe for log lines, and an
 * identifier of the user already logged in when the details were built. Both are taken from the
 * request when the details are built.
 */
package com.dravanix.server.authentication.details;

import com.dravanix.model.IUser;
import com.dravanix.server.authentication.UserPrincipal;
import com.dravanix.util.HeaderUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.io.Serial;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.springframework.http.HttpHeaders;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

@Getter
@EqualsAndHashCode(callSuper = true)
public class DiagnosticWebAuthenticationDetails extends WebAuthenticationDetails {

    @Serial
    private static final long serialVersionUID = 2941077355183606312L;

    /**
     * The request's User-Agent header, control characters replaced and cut to a bounded length;
     * null when the request had none.
     */
    private final String sanitizedUserAgent;

    /**
     * Names the user already logged in by uuid only, like "[uuid]", or "[unknown]" when nobody
     * was, so log lines carry no name or address.
     */
    private final String userLogIdentifier;

    public DiagnosticWebAuthenticationDetails(HttpServletRequest request) {
        super(request);
        this.sanitizedUserAgent = HeaderUtil.sanitizeUserAgent(request.getHeader(HttpHeaders.USER_AGENT));
        this.userLogIdentifier = "[" + loggedInUserUuid() + "]";
    }

    private static String loggedInUserUuid() {
        var authentication = SecurityContextHolder.getContext().getAuthentication();
        return switch (authentication == null ? null : authentication.getPrincipal()) {
            case UserPrincipal principal -> principal.getUserUuid();
            case IUser user when user.getUuid() != null -> user.getUuid();
            case null, default -> "unknown";
        };
    }
}
