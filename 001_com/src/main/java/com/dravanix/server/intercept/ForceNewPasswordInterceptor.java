/*
 * Stops the handler for a logged-in user who must choose a new password, and sends them into the
 * password reset flow instead. preHandle delegates to checkLoginObligation, which asks
 * forcedToSetNewPassword whether enforcement applies. That check honours a request-attribute
 * bypass, path prefixes to ignore, and exemptions for unknown and system-managed users. When
 * enforcement applies, the method finds or creates a password-reset process ticket. It then
 * answers with a 403 JSON body for REST calls, or a redirect to the reset page for the web UI.
 * Every collaborator is injected through a setter and must be set before the first request.
 */
package com.dravanix.server.intercept;

import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUsername;
import com.dravanix.server.model.User;
import com.dravanix.server.rest.RestUtil;
import com.dravanix.server.util.RequestUtil;
import com.dravanix.util.LogMaskingUtil;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;
import org.springframework.http.MediaType;
import org.springframework.web.servlet.HandlerInterceptor;

import tools.jackson.databind.ObjectMapper;

@Log4j2
public class ForceNewPasswordInterceptor implements HandlerInterceptor {

    /**
     * Only a Boolean.TRUE value stored under this request attribute turns the check off; any other
     * value, such as the string "true", leaves it on.
     */
    public static final String BYPASS_PASSWORD_ENFORCEMENT_ATTRIBUTE = "BYPASS_PASSWORD_ENFORCEMENT";

    @Setter
    private ISecurityManager securityManager;

    @Setter
    private FindLoggedInUser findLoggedInUser;
    
    @Setter
    private FindUserByUsername findUserByUsername;
    
    /**
     * Path prefixes that are never checked. The set is empty by default, so every path is checked
     * until it is configured.
     */
    @Setter
    private Set<String> ignoredResourcePaths = new HashSet<>();
    
    @Setter
    private IProcessManager processManager;
    
    @Setter
    private ObjectMapper objectMapper;
    
    @Override
    public boolean preHandle(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull Object handler) throws IOException {
        return checkLoginObligation(request, response);
    }
    
    public boolean checkLoginObligation(@NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws IOException {
        if (forcedToSetNewPassword(request)) {
            // The user is fetched again through findLoggedInUser rather than reusing the User
            // found in forcedToSetNewPassword; its email and the ticket UUID go into the response.
            IUser user = findLoggedInUser.findLoggedInUser();
            IProcessTicket processTicket = processManager.findOrCreatePasswordResetTicket(user);
            String ticketId = processTicket.getUuid();
            if (RestUtil.isRestCall(request)) {
                handleRestForceNewPassword(response, ticketId, user.getEmail());
            } else {
                handleWebUiForceNewPassword(request, response, ticketId, user.getEmail());
            }
            // Returning false tells Spring MVC not to invoke the handler, because the response has
            // already been written.
            return false;
        }
        return true;
    }
    
    private void handleRestForceNewPassword(HttpServletResponse response, String ticketId, String email) throws IOException {
        response.setStatus(HttpServletResponse.SC_FORBIDDEN);
        response.setContentType(MediaType.APPLICATION_JSON_VALUE);
        // The body is shaped like {"error":{"error":"Password
        // change..."},"metadata":{"email":...,"ticketId":...}}; Map.of throws NullPointerException
        // if email or ticketId is null.
        Map<String, Object> error = Map.of("error",
                Map.of("error", "Password change has been requested by the administrator."),
                "metadata", Map.of("email", email, "ticketId", ticketId));
        PrintWriter writer = response.getWriter();
        writer.write(objectMapper.writeValueAsString(error));
        writer.flush();
    }
    
    private void handleWebUiForceNewPassword(@NonNull HttpServletRequest request,
           @NonNull HttpServletResponse response,
           String ticketId,
           String email) {
        RedirectUtil.redirectToPage(request, response, "/reset-password?processTicket="+ticketId+"&email="+ URLEncoder.encode(email, StandardCharsets.UTF_8));
    }
    
    private boolean forcedToSetNewPassword(@NonNull HttpServletRequest request) {
        // The bypass is tested first, so a bypassed request triggers no security or user lookups.
        if (Boolean.TRUE.equals(request.getAttribute(BYPASS_PASSWORD_ENFORCEMENT_ATTRIBUTE))) {
            return false;
        }
        
        String username = securityManager.getLoggedInUsername();
        String resourcePath = RequestUtil.getResourcePath(request);
        
        // A null or empty username skips the check. startsWith is a plain prefix test, so an
        // ignored "/api" also exempts "/apiv2".
        if (StringUtils.isNotEmpty(username) && ignoredResourcePaths.stream()
                .noneMatch(resourcePath::startsWith)) {
            
            User user = findUserByUsername.findUserByUsername(username);
            // A username with no stored user, or a system-managed user, is never forced.
            if (user != null && !user.isSystemManagedUser()) {
                if (securityManager.isForcedToSetNewPassword(user)) {
                    log.info("New password forced for user '{}'", LogMaskingUtil.anonymizeEmail(username));
                    return true;
                }
            }
            
        }
        
        return false;
    }
}
