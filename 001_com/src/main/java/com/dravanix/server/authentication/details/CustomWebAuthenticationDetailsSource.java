/*
 * Builds CustomWebAuthenticationDetails for the logins (form, basic and SAML), so the login
 * checks find the form fields and the SAML request parameters kept in the session.
 */
package com.dravanix.server.authentication.details;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;
import org.springframework.stereotype.Component;

@Component("customWebAuthenticationDetailsSource")
public class CustomWebAuthenticationDetailsSource extends WebAuthenticationDetailsSource {

    @Override
    public CustomWebAuthenticationDetails buildDetails(HttpServletRequest context) {
        return new CustomWebAuthenticationDetails(context);
    }
}
