/*
 * The login against the configured LDAP directories. Each enabled directory is asked in turn: the
 * search account finds the login name's entry, a bind as that entry checks the password, and an
 * account that Active Directory marks disabled is refused, as AD itself refuses its bind. The
 * first directory that knows the name decides; its entry becomes the local account through
 * MapLdapContextToUser, inside one transaction.
 */
package com.dravanix.server.manager.ldap;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.authentication.mapping.LdapAttributeMapping;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.User;
import com.dravanix.server.util.LDAPUtil;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.ldap.NamingException;
import org.springframework.ldap.core.DirContextOperations;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

import static com.dravanix.util.LogMaskingUtil.anonymizeEmail;

@Log4j2
@Service("ldapManager")
public class LdapManagerImpl implements ILdapManager {

    private final LoadConfigService loadConfigService;
    private final MapLdapContextToUser mapLdapContextToUser;
    private final IUserGroupManager userGroupManager;
    private final TransactionTemplate transactionTemplate;

    public LdapManagerImpl(LoadConfigService loadConfigService, MapLdapContextToUser mapLdapContextToUser,
                           @Lazy @Qualifier("userGroupManager") IUserGroupManager userGroupManager,
                           PlatformTransactionManager transactionManager) {
        this.loadConfigService = loadConfigService;
        this.mapLdapContextToUser = mapLdapContextToUser;
        this.userGroupManager = userGroupManager;
        this.transactionTemplate = new TransactionTemplate(transactionManager);
    }

    @Override
    public boolean isLdapEnabled() {
        return !LdapDirectory.enabledDirectories(loadConfigService).isEmpty();
    }

    /**
     * A directory whose search fails (unreachable, or its search account refused) is skipped; when
     * no other directory knew the name, the login fails as a service failure rather than as an
     * unknown name. A search that finds several entries throws
     * IncorrectResultSizeDataAccessException, which the chained authentication manager handles.
     */
    @Override
    public User authenticate(String loginName, String password) {
        // An empty password would make the bind an unauthenticated one, which LDAP servers accept.
        if (StringUtils.isBlank(loginName) || StringUtils.isEmpty(password)) {
            throw new BadCredentialsException("LDAP login needs a login name and a password");
        }
        return findEntry(loginName.trim(), password);
    }

    @Override
    public User findUser(String loginName) {
        if (StringUtils.isBlank(loginName)) {
            throw new BadCredentialsException("LDAP lookup needs a login name");
        }
        return findEntry(loginName.trim(), null);
    }

    /**
     * Without a password (null) the entry is taken as found, without a bind.
     */
    private User findEntry(String login, String password) {
        boolean directoryFailed = false;
        for (LdapDirectory directory : LdapDirectory.enabledDirectories(loadConfigService)) {
            final DirContextOperations entry;
            try {
                entry = directory.searchTemplate().searchForContext(directory.userQuery(login));
            } catch (EmptyResultDataAccessException e) {
                log.debug("LDAP directory [{}] does not know '{}'.", directory.getPrefix(), anonymizeEmail(login));
                continue;
            } catch (NamingException e) {
                log.warn("LDAP directory [{}] could not be searched: {}", directory.getPrefix(), e.getMessage());
                directoryFailed = true;
                continue;
            }
            return authenticateEntry(directory, new LdapProviderContext(entry, directory.groupsAttributeKey()), login, password);
        }
        if (directoryFailed) {
            throw new AuthenticationServiceException("No LDAP directory that could be searched knows the login name");
        }
        throw new UsernameNotFoundException("No LDAP directory knows the login name");
    }

    private User authenticateEntry(LdapDirectory directory, LdapProviderContext context, String login, String password) {
        try {
            if (password != null) {
                directory.bind(context.getDistinguishedName(), password);
            }
        } catch (org.springframework.ldap.AuthenticationException e) {
            log.debug("LDAP bind of '{}' at directory [{}] failed.", anonymizeEmail(login), directory.getPrefix());
            throw new BadCredentialsException("The LDAP directory refused the password", e);
        } catch (NamingException e) {
            throw new AuthenticationServiceException("The LDAP bind at directory [" + directory.getPrefix() + "] failed", e);
        }
        String userAccountControlKey = directory.userAccountControlAttributeKey();
        // Directories other than Active Directory have no such attribute and are not checked.
        if (context.getAttribute(userAccountControlKey) != null && !LDAPUtil.isEnabled(context, userAccountControlKey)) {
            log.info("LDAP account '{}' is disabled in directory [{}].", anonymizeEmail(login), directory.getPrefix());
            throw new DisabledException("The LDAP directory reports the account as disabled");
        }
        LdapAttributeMapping attributeMapping = directory.attributeMapping();
        // The directory's username attribute names a new account; the login name when it has none.
        String username = StringUtils.defaultIfBlank(attributeMapping.getUsername(context), login);
        return transactionTemplate.execute(_ -> mapLdapContextToUser.mapLdapContextToUser(
                context, username, attributeMapping, directory.groupMapping(userGroupManager)));
    }
}
