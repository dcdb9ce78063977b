/*
 * The SAML attribute names that carry each user property of the SAML attribute mapping
 * (SAMLAttributeMapping's keys email, username, firstName, lastName) and the user's groups: the
 * plain names, the LDAP OIDs and the claim URIs that common identity providers (ADFS, Entra ID)
 * send. The first name that an assertion carries wins.
 */
package com.dravanix.server.security.domain.saml.infrastructure;

import com.dravanix.server.authentication.mapping.SAMLAttributeMapping;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component("samlAttributes")
public class SAMLAttributes {

    private static final String CLAIMS = "http://schemas.xmlsoap.org/ws/2005/05/identity/claims/";

    private static final Map<String, List<String>> NAMES = Map.of(
            SAMLAttributeMapping.EMAIL, List.of("email", "mail", "urn:oid:0.9.2342.19200300.100.1.3", CLAIMS + "emailaddress"),
            SAMLAttributeMapping.USERNAME, List.of("username", "uid", "urn:oid:0.9.2342.19200300.100.1.1", CLAIMS + "name"),
            SAMLAttributeMapping.FIRST_NAME, List.of("firstName", "givenName", "urn:oid:2.5.4.42", CLAIMS + "givenname"),
            SAMLAttributeMapping.LAST_NAME, List.of("lastName", "sn", "urn:oid:2.5.4.4", CLAIMS + "surname"));

    private static final List<String> GROUP_NAMES = List.of("groups", "memberOf", "urn:oid:1.3.6.1.4.1.5923.1.5.1.1",
            "http://schemas.microsoft.com/ws/2008/06/identity/claims/groups");

    /** The attribute names for a key of the attribute mapping; none for an unknown key. */
    public List<String> namesOf(String key) {
        return NAMES.getOrDefault(key, List.of());
    }

    public List<String> groupNames() {
        return GROUP_NAMES;
    }
}
