/*
 * One configured LDAP directory, read from the configuration keys under its prefix:
 * "dravanix.ldap." for the first directory and "dravanix.ldap.01." to "dravanix.ldap.09." for the
 * further ones. It gives the connection as the search account, the query that finds a login name,
 * the bind that checks a password, and the attribute and group mappings of the directory.
 */
package com.dravanix.server.manager.ldap;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.mapping.LdapAttributeMapping;
import com.dravanix.server.authentication.mapping.LdapGroupMapping;
import com.dravanix.server.manager.usergroup.IUserGroupManager;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.naming.directory.DirContext;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.query.LdapQuery;
import org.springframework.ldap.query.LdapQueryBuilder;
import org.springframework.ldap.query.SearchScope;
import org.springframework.ldap.support.LdapUtils;

@Log4j2
final class LdapDirectory {

    /**
     * The key prefixes of the directories, in the order their logins are tried.
     */
    static final List<String> PREFIXES = Stream.concat(Stream.of("dravanix.ldap."),
            IntStream.rangeClosed(1, 9).mapToObj(number -> "dravanix.ldap.%02d.".formatted(number))).toList();

    /**
     * JNDI's environment key naming the attributes it returns as bytes instead of text.
     */
    private static final String BINARY_ATTRIBUTES = "java.naming.ldap.attributes.binary";

    @Getter
    private final String prefix;
    private final LoadConfigService loadConfigService;
    private final LdapContextSource contextSource;

    private LdapDirectory(String prefix, LoadConfigService loadConfigService) {
        this.prefix = prefix;
        this.loadConfigService = loadConfigService;
        this.contextSource = new LdapContextSource();
        this.contextSource.setUrl(value("url"));
        this.contextSource.setUserDn(value("manager.dn"));
        this.contextSource.setPassword(value("manager.password"));
        // Without a manager account the search runs anonymously.
        this.contextSource.setAnonymousReadOnly(value("manager.dn").isEmpty());
        // Active Directory's objectGUID (the usual fingerprint) is binary: read as text it would be
        // garbled, so the fingerprint attribute is always fetched as bytes.
        this.contextSource.setBaseEnvironmentProperties(Map.of(BINARY_ATTRIBUTES, value("attribute.fingerprint")));
        this.contextSource.setPooled(false);
        this.contextSource.afterPropertiesSet();
    }

    /**
     * The directories switched on, with their settings as they are now. One switched on without a
     * server URL is left out with a warning.
     */
    static List<LdapDirectory> enabledDirectories(LoadConfigService loadConfigService) {
        return PREFIXES.stream()
                .filter(prefix -> loadConfigService.loadValueBooleanPrimitive(prefix + "enabled"))
                .filter(prefix -> {
                    boolean hasUrl = !loadConfigService.loadValueString(prefix + "url").isBlank();
                    if (!hasUrl) {
                        log.warn("LDAP directory [{}] is enabled but has no server URL; it is skipped.", prefix);
                    }
                    return hasUrl;
                })
                .map(prefix -> new LdapDirectory(prefix, loadConfigService))
                .toList();
    }

    /**
     * The search as the manager account; it reads the entries that the login name may name.
     */
    LdapTemplate searchTemplate() {
        return new LdapTemplate(contextSource);
    }

    /**
     * Finds the login name with the configured filter, whose {0} stands for the (escaped) name,
     * in the whole subtree below the user search base.
     */
    LdapQuery userQuery(String loginName) {
        return LdapQueryBuilder.query()
                .base(value("user.search.base"))
                .searchScope(SearchScope.SUBTREE)
                .filter(value("user.search.filter"), loginName);
    }

    /**
     * Binds as the entry with the password; a wrong password fails with Spring LDAP's
     * AuthenticationException.
     */
    void bind(String distinguishedName, String password) {
        DirContext context = contextSource.getContext(distinguishedName, password);
        LdapUtils.closeContext(context);
    }

    /**
     * Where the entry names its groups, e.g. memberOf.
     */
    String groupsAttributeKey() {
        return value("attribute.groups");
    }

    /**
     * Where the entry holds Active Directory's account flags, e.g. userAccountControl.
     */
    String userAccountControlAttributeKey() {
        return value("attribute.useraccountcontrol");
    }

    LdapAttributeMapping attributeMapping() {
        LdapAttributeMapping mapping = new LdapAttributeMapping();
        mapping.setUsernameAttributeKey(value("attribute.username"));
        mapping.setEmailAttributeKey(value("attribute.email"));
        mapping.setFirstNameAttributeKey(value("attribute.firstname"));
        mapping.setLastNameAttributeKey(value("attribute.lastname"));
        mapping.setFingerprintAttributeKey(value("attribute.fingerprint"));
        mapping.setActiveAttributeKey(value("attribute.active"));
        mapping.setCompanyAttributeKey(value("attribute.company"));
        mapping.setPhoneAttributeKey(value("attribute.phone"));
        mapping.setPositionAttributeKey(value("attribute.position"));
        mapping.setUserAccountControlAttributeKey(userAccountControlAttributeKey());
        return mapping;
    }

    LdapGroupMapping groupMapping(IUserGroupManager userGroupManager) {
        return new LdapGroupMapping(userGroupManager, loadConfigService, prefix);
    }

    private String value(String key) {
        return loadConfigService.loadValueString(prefix + key).trim();
    }
}
