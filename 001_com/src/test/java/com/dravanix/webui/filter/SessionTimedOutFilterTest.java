/*
 * Calls the filter directly on mock servlet objects instead of going through the web context.
 * handle builds a request that names a fixed session id, marked valid or not, runs a new filter on
 * it and returns the response. It leaves the request and the chain in fields, so each assertion
 * reads the outcome of the latest call.
 */
package com.dravanix.webui.filter;

import static org.assertj.core.api.Assertions.assertThat;

import com.dravanix.IntegrationTest;
import com.dravanix.config.application.LoadConfigService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * A request naming a session the container no longer knows gets a fresh session and is sent to
 * the login page (REST calls: 401) instead of being processed; the SSO path passes while SSO is off.
 */
class SessionTimedOutFilterTest extends IntegrationTest {

    @Autowired
    private LoadConfigService loadConfigService;

    private MockHttpServletRequest request;
    private MockFilterChain chain;

    private MockHttpServletResponse handle(String path, String accept, boolean sessionIdValid) throws Exception {
        request = new MockHttpServletRequest("GET", path);
        request.setRequestedSessionId("expired-session");
        request.setRequestedSessionIdValid(sessionIdValid);
        if (accept != null) {
            request.addHeader("Accept", accept);
        }
        MockHttpServletResponse response = new MockHttpServletResponse();
        // MockFilterChain keeps the request only once doFilter reaches it, so a null getRequest
        // afterwards means the filter stopped the request.
        chain = new MockFilterChain();
        new SessionTimedOutFilter("sessionTimedOutFilter", loadConfigService).doFilter(request, response, chain);
        return response;
    }

    @Test
    void anExpiredSessionIsSentToTheLoginPage() throws Exception {
        MockHttpServletResponse page = handle("/webui/inbox.html", "text/html", false);
        assertThat(page.getRedirectedUrl()).isEqualTo("http://localhost/login");
        assertThat(chain.getRequest()).isNull();
        // A mock request starts with no session, so a non-null session here was created during the
        // filter call.
        assertThat(request.getSession(false)).isNotNull();

        // The same expired request asking for JSON gets 401 instead of a redirect.
        MockHttpServletResponse rest = handle("/webui/inbox.html", "application/json", false);
        assertThat(rest.getStatus()).isEqualTo(401);
        assertThat(chain.getRequest()).isNull();

        handle("/sso/login.html", "text/html", false);
        assertThat(chain.getRequest()).isNotNull();
        // The SSO path runs on without a session being created.
        assertThat(request.getSession(false)).isNull();

        handle("/webui/inbox.html", "text/html", true);
        assertThat(chain.getRequest()).isNotNull();
    }
}
