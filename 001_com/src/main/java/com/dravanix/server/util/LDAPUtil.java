/*
 * Helpers for reading LDAP directory entries. Active Directory keeps an account's state in the
 * bit flags of userAccountControl; the ACCOUNTDISABLE flag (2) marks a disabled account.
 */
package com.dravanix.server.util;

import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ldap.NoSuchAttributeException;

public final class LDAPUtil {

    /**
     * Active Directory's userAccountControl flag of a disabled account.
     */
    public static final int ACCOUNT_DISABLE = 0x2;

    /**
     * Whether the account-control flags in the named attribute leave the account enabled.
     *
     * @throws NoSuchAttributeException when the entry has no such attribute, or its value is no number
     */
    public static boolean isEnabled(final IProviderContext context, final String userAccountControlAttributeKey) {
        String value = StringUtils.isEmpty(userAccountControlAttributeKey) ? null : context.getAttribute(userAccountControlAttributeKey);
        if (StringUtils.isBlank(value)) {
            throw new NoSuchAttributeException("No attribute [" + userAccountControlAttributeKey + "] in the LDAP entry");
        }
        final int flags;
        try {
            flags = Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new NoSuchAttributeException("Attribute [" + userAccountControlAttributeKey + "] holds no account-control flags: " + value);
        }
        return (flags & ACCOUNT_DISABLE) == 0;
    }

    private LDAPUtil() {
    }
}
