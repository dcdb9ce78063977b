/*
 * Lets the e-mail confirmation link through the forced-password-change check. The link
 * (/webui/confirmNewEmail.html?uuid=...) logs its owner in through the process ticket's
 * authentication step, and that owner may be a user who still has to choose a new password. When
 * the ticket named by the "uuid" parameter exists, has not expired and belongs to the logged-in
 * user, this interceptor sets ForceNewPasswordInterceptor's bypass attribute, which runs after it.
 * It never stops a request.
 */
package com.dravanix.server.intercept;

import com.dravanix.model.IProcessTicket;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.process.IProcessManager;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.user.FindUserByUuid;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;

import lombok.Setter;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

public class BypassForceNewPasswordInterceptorInterceptor implements HandlerInterceptor {

    public static final List<String> BYPASS_FORCE_NEW_PASSWORD_RESOURCE_PATHS = List.of("/webui/confirmNewEmail.html");

    private static final String PARAM_PROCESS_UUID = "uuid";

    @Setter
    private IProcessManager processManager;

    @Setter
    private FindUserByUuid findUserByUuid;

    @Setter
    private ISecurityManager securityManager;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String processUuid = request.getParameter(PARAM_PROCESS_UUID);
        if (StringUtils.isNotBlank(processUuid) && isValidTicketOfLoggedInUser(processUuid)) {
            request.setAttribute(ForceNewPasswordInterceptor.BYPASS_PASSWORD_ENFORCEMENT_ATTRIBUTE, Boolean.TRUE);
        }
        return true;
    }

    private boolean isValidTicketOfLoggedInUser(String processUuid) {
        IProcessTicket ticket = processManager.findProcessTicketByUuid(processUuid);
        if (ticket == null || processManager.isProcessExpired(processUuid)) {
            return false;
        }
        IUser owner = findUserByUuid.findUserByUuid(ticket.getUserUuid());
        return owner != null && StringUtils.equals(owner.getUsername(), securityManager.getLoggedInUsername());
    }
}
