/*
 * The password encoder that hashes account passwords before they are stored and checks given
 * passwords against the stored hashes. It is Spring Security's delegating encoder: new hashes
 * are bcrypt, written with their "{bcrypt}" prefix, so hashes of another kind can be told apart
 * and still be checked.
 */
package com.dravanix.server.spring;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

@Configuration(proxyBeanMethods = false)
public class PasswordEncoderConfiguration {

    @Bean
    PasswordEncoder passwordEncoder() {
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }
}
