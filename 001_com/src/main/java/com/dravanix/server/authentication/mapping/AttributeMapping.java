/*
 * Maps the attributes of an external login (SAML assertion or LDAP entry) onto a User. Subclasses
 * name the attribute that holds each user property and the exception a failed mapping raises. The
 * e-mail is mandatory; every other property is copied only when its attribute is named and the
 * login carries a value for it, so a value the login lacks never clears one the user has.
 */
package com.dravanix.server.authentication.mapping;

import com.dravanix.server.model.User;
import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;

import java.util.function.Consumer;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;

@Log4j2
public abstract class AttributeMapping {

    public abstract String getEmailAttributeKey();

    public abstract String getUsernameAttributeKey();

    public abstract String getFirstNameAttributeKey();

    public abstract String getLastNameAttributeKey();

    public abstract String getCompanyAttributeKey();

    public abstract String getPhoneAttributeKey();

    public abstract String getPositionAttributeKey();

    /**
     * Raises the mapping failure of the login type; it must not return.
     */
    protected abstract void throwMappingException(String message);

    /**
     * The trimmed e-mail of the login; null when it carries none.
     */
    public String getEmail(final IProviderContext context) {
        return StringUtils.trimToNull(getAttribute(context, getEmailAttributeKey()));
    }

    /**
     * The trimmed username of the login; null when it carries none.
     */
    public String getUsername(final IProviderContext context) {
        return StringUtils.trimToNull(getAttribute(context, getUsernameAttributeKey()));
    }

    /**
     * Fails the login when an attribute that every account needs is missing.
     */
    public void checkMandatoryAttributes(final IProviderContext context) {
        if (StringUtils.isBlank(getEmail(context))) {
            throwMappingException("Context attribute [" + getEmailAttributeKey() + "] containing the e-mail address is not defined "
                    + "or empty. Please check configuration.");
        }
    }

    /**
     * Checks the mandatory attributes and copies the login's attributes onto the user.
     */
    public void map(final IProviderContext context, final User user) {
        checkMandatoryAttributes(context);
        mapAttributes(context, user);
    }

    protected void mapAttributes(final IProviderContext context, final User user) {
        log.debug("Mapping context attributes to user [{}]", user.getUuid());
        user.setEmail(getEmail(context));
        mapIfPresent(context, getUsernameAttributeKey(), user::setUsername);
        mapIfPresent(context, getFirstNameAttributeKey(), user::setFirstName);
        mapIfPresent(context, getLastNameAttributeKey(), user::setLastName);
        mapIfPresent(context, getCompanyAttributeKey(), user::setCompany);
        mapIfPresent(context, getPhoneAttributeKey(), user::setPhone);
        mapIfPresent(context, getPositionAttributeKey(), user::setPosition);
    }

    /**
     * The value of the named attribute; null when no attribute is named or the login has none.
     */
    protected String getAttribute(final IProviderContext context, final String attributeKey) {
        if (StringUtils.isEmpty(attributeKey)) {
            return null;
        }
        return context.getAttribute(attributeKey);
    }

    private void mapIfPresent(final IProviderContext context, final String attributeKey, final Consumer<String> setter) {
        String value = StringUtils.trimToNull(getAttribute(context, attributeKey));
        if (value != null) {
            setter.accept(value);
        }
    }
}
