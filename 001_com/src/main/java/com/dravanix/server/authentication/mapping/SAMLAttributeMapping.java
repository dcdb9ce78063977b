/*
 * The attribute mapping of SAML logins, the "samlAttributeMapping" bean. The SAML provider context
 * carries the asserted user properties under the names below; a failed mapping fails the SAML
 * login with a SAMLMappingException. Company, phone and position are not asserted.
 */
package com.dravanix.server.authentication.mapping;

import com.dravanix.server.security.domain.saml.infrastructure.SAMLMappingException;

import org.springframework.stereotype.Component;

@Component("samlAttributeMapping")
public class SAMLAttributeMapping extends AttributeMapping {

    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String FIRST_NAME = "firstName";
    public static final String LAST_NAME = "lastName";

    @Override
    public String getEmailAttributeKey() {
        return EMAIL;
    }

    @Override
    public String getUsernameAttributeKey() {
        return USERNAME;
    }

    @Override
    public String getFirstNameAttributeKey() {
        return FIRST_NAME;
    }

    @Override
    public String getLastNameAttributeKey() {
        return LAST_NAME;
    }

    @Override
    public String getCompanyAttributeKey() {
        return null;
    }

    @Override
    public String getPhoneAttributeKey() {
        return null;
    }

    @Override
    public String getPositionAttributeKey() {
        return null;
    }

    @Override
    protected void throwMappingException(final String message) {
        throw new SAMLMappingException(message);
    }
}
