/*
 * Puts the abbreviated id of the request's session, when it has one, into the request attribute
 * "sessionId", so what handles the request can name the session without creating one.
 */
package com.dravanix.server.filter;

import com.dravanix.server.util.SessionUtil;
import com.dravanix.webui.filter.DravanixServletFilter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;

public class SessionIdAsRequestAttributeFilter extends DravanixServletFilter {

    public static final String SESSION_ID_ATTRIBUTE = "sessionId";

    public SessionIdAsRequestAttributeFilter(String name) {
        super(name);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        HttpSession session = ((HttpServletRequest) request).getSession(false);
        if (session != null) {
            request.setAttribute(SESSION_ID_ATTRIBUTE, SessionUtil.abbreviateSessionId(session.getId()));
        }
        chain.doFilter(request, response);
    }
}
