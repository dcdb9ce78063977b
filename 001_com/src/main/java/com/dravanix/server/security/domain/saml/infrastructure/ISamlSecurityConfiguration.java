/*
 * Marks the security configuration that sets up SAML 2 single sign-on (the bean
 * "saml2SecurityConfiguration" the main chain depends on).
 */
package com.dravanix.server.security.domain.saml.infrastructure;

public interface ISamlSecurityConfiguration {
}
