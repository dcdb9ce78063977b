package com.dravanix.security.entrypoint;

import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;

/**
 * Sends a request that needs a login to the login page, given as the absolute URL under the
 * configured base URL (so the redirect leaves through the address users know, not the one the
 * request came in on).
 */
public class RedirectLoginUrlAuthenticationEntryPoint extends LoginUrlAuthenticationEntryPoint {

    public RedirectLoginUrlAuthenticationEntryPoint(String loginFormUrl) {
        super(loginFormUrl);
    }
}
