/*
 * Guards the reset-password page. The link in the reset mail (and the forced-password redirect)
 * carries the process ticket as the "processTicket" parameter. A request without one, or with a
 * ticket that is unknown or expired, never sees the page: it is redirected to
 * /reset-password-failure. A valid ticket lets the page load.
 */
package com.dravanix.webui.interceptor;

import com.dravanix.service.IProcessService;
import com.dravanix.webui.util.RedirectUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

@Log4j2
@RequiredArgsConstructor
public class ResetPasswordValidationInterceptor implements HandlerInterceptor {

    static final String PARAM_PROCESS_TICKET = "processTicket";

    private final IProcessService processService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String processTicket = request.getParameter(PARAM_PROCESS_TICKET);
        // isProcessExpired refuses a blank uuid and counts an unknown ticket as expired.
        if (StringUtils.isBlank(processTicket) || processService.isProcessExpired(processTicket)) {
            log.debug("Reset password link without a valid process ticket");
            RedirectUtil.redirectToPage(request, response, "/reset-password-failure");
            return false;
        }
        return true;
    }
}
