/*
 * The web UI page that tells a signed-in user a page is not open to them, for the security chains
 * that send such a browser there (the single sign-on chain).
 */
package com.dravanix.server.authentication.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class AccessDeniedPageConfiguration {

    @Bean("accessDeniedUrl")
    public String accessDeniedUrl() {
        return "/webui/accessDenied.html";
    }
}
