/*
 * The serializer of the session cookie as a bean, so Spring Session writes the cookie through the
 * instance the main security chain adjusts (it sets SameSite=None on it). Otherwise Spring
 * Session keeps a serializer of its own that no other bean can reach.
 */
package com.dravanix.webui.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.session.web.http.DefaultCookieSerializer;

@Configuration(proxyBeanMethods = false)
public class SessionCookieConfiguration {

    @Bean
    public DefaultCookieSerializer cookieSerializer() {
        return new DefaultCookieSerializer();
    }
}
