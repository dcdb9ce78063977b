/*
 * The user a PIP event is tracked for: the pseudonymous PIP id that stands in for the user's
 * uuid, whether PIP is on for this user, and the account type sent along as a user property.
 * PIP is on only when the program is enabled on this server, switched on for the whole account
 * and not declined by the user.
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.application;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.server.model.User;
import com.dravanix.util.HashUtil;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.NonNull;
import lombok.Value;
import lombok.With;

@Value
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class PipUser {

    public enum AccountType {
        EMAIL,
        LDAP,
        SAML
    }

    /**
     * SHA-256 of the user's uuid as lowercase hex, so the PIP server never sees the uuid itself.
     */
    @NonNull String pipId;
    @With boolean pipEnabled;
    @NonNull AccountType accountType;

    public static PipUser from(final User user, final IConfigManager configManager) {
        final boolean pipEnabled = configManager.findValueBooleanPrimitive("dravanix.productImprovementProgram.enabled")
                && configManager.findValueBooleanPrimitive("dravanix.productImprovementProgram.global.enabled")
                && user.isPipEnabled();
        final AccountType accountType = user.isSamlUser() ? AccountType.SAML
                : user.isLdapUser() ? AccountType.LDAP
                : AccountType.EMAIL;
        return new PipUser(HashUtil.createUntypedHash(user.getUuid(), "SHA-256"), pipEnabled, accountType);
    }
}
