package com.dravanix.server.security.domain.http.infrastructure;

import org.springframework.security.config.Customizer;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;

/**
 * Mixed into the security configurations: a chain sends requests that did not arrive over HTTPS
 * to HTTPS. The connector reports itself secure (WebServerConfig), so requests through it pass.
 */
public interface HttpsConfigurer {

    default void configureHttps(HttpSecurity http) {
        http.redirectToHttps(Customizer.withDefaults());
    }
}
