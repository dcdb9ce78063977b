/*
 * An authentication provider of the login chain. ChainedAuthenticationManager asks every bean of
 * this type, in @Order order, until one returns an authentication; null means "not mine".
 */
package com.dravanix.server.authentication.auth;

import org.springframework.security.authentication.AuthenticationProvider;

public interface DRAVANIXAuthenticationProvider extends AuthenticationProvider {
}
