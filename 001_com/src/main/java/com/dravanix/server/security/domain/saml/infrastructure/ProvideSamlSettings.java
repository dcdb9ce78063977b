/*
 * The SAML settings the SAML self-service shows: whether SAML login is on and the server's base
 * URL the service provider endpoints hang off.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

public interface ProvideSamlSettings {

    boolean isSamlEnabled();

    String getBaseUrl();
}
