/*
 * The provider context of an LDAP login: the attributes of the directory entry that the login
 * name found, and its groups. A group is named by the value of the first RDN of the DN that the
 * groups attribute lists (cn=GROUP_EMPLOYEE,ou=groups,... names GROUP_EMPLOYEE), so it matches the
 * local group of that name. Binary values (objectGUID) read as hexadecimal text.
 */
package com.dravanix.server.manager.ldap;

import com.dravanix.server.security.domain.saml.infrastructure.IProviderContext;

import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.ldap.core.DirContextOperations;

@RequiredArgsConstructor
class LdapProviderContext implements IProviderContext {

    private final DirContextOperations entry;
    private final String groupsAttributeKey;

    /**
     * The entry's distinguished name.
     */
    String getDistinguishedName() {
        return entry.getNameInNamespace();
    }

    @Override
    public String getAttribute(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        Object value = entry.getObjectAttribute(key);
        return switch (value) {
            case null -> null;
            case byte[] bytes -> HexFormat.of().formatHex(bytes);
            default -> value.toString();
        };
    }

    @Override
    public List<String> getGroups() {
        if (StringUtils.isEmpty(groupsAttributeKey)) {
            return List.of();
        }
        String[] values = entry.getStringAttributes(groupsAttributeKey);
        return values == null ? List.of() : Arrays.stream(values).map(LdapProviderContext::groupName).toList();
    }

    private static String groupName(String groupDn) {
        try {
            LdapName name = new LdapName(groupDn);
            // LdapName counts its RDNs from the right, so the first RDN of the DN is the last one.
            return name.isEmpty() ? groupDn : name.getRdn(name.size() - 1).getValue().toString();
        } catch (InvalidNameException e) {
            // A plain group name, not a DN.
            return groupDn;
        }
    }
}
