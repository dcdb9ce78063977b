/*
 * The web UI login page's address, for the security chains that send unauthenticated browsers
 * there, and the address a failed form login is redirected to: the login page with the errCode
 * parameter, to which the failure handler appends its code.
 */
package com.dravanix.server.authentication.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class LoginPageConfiguration {

    static final String LOGIN_PAGE_URL = "/login";

    @Bean("loginPageUrl")
    public String loginPageUrl() {
        return LOGIN_PAGE_URL;
    }

    @Bean("defaultFailureUrl")
    public String defaultFailureUrl() {
        return LOGIN_PAGE_URL + "?errCode=";
    }
}
