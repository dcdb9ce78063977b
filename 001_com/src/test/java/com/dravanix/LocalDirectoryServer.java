/*
 * Test helpers for LDAP: start brings up an in-memory directory on the loopback interface and
 * loads its entries from a classpath LDIF, and switchOn then writes the program's LDAP settings
 * for it. switchOn reads the listening port, so it needs a directory that start has already
 * returned.
 */
package com.dravanix;

import com.dravanix.config.manager.IConfigManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldif.LDIFReader;

import java.io.InputStream;
import java.io.Serializable;
import java.net.InetAddress;
import java.util.Map;

/**
 * UnboundID's in-memory directory on a free local port, seeded from the LDIF in stubs, and the
 * program's LDAP settings pointed at it.
 */
public final class LocalDirectoryServer {

    private LocalDirectoryServer() {
    }

    public static InMemoryDirectoryServer start() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        // Active Directory's attributes (sAMAccountName, userAccountControl, memberOf) are outside
        // the standard schema.
        config.setSchema(null);
        // Port 0 lets the system choose a free port; getListenPort reports the chosen one once
        // listening has started.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        InMemoryDirectoryServer directory = new InMemoryDirectoryServer(config);
        try (InputStream ldif = LocalDirectoryServer.class.getResourceAsStream("/ldap/directory.ldif")) {
            // The true flag clears any existing entries before the import.
            directory.importFromLDIF(true, new LDIFReader(ldif));
        }
        directory.startListening();
        return directory;
    }

    public static void switchOn(IConfigManager configManager, InMemoryDirectoryServer directory) {
        // All settings are saved in one call; the URL carries the port the directory actually
        // listens on, and the manager entry and search base lie under the directory's base DN.
        configManager.saveValues(Map.<String, Serializable>of(
                "dravanix.ldap.enabled", true,
                "dravanix.ldap.url", "ldap://127.0.0.1:" + directory.getListenPort(),
                "dravanix.ldap.manager.dn", "cn=directory-search,ou=service,dc=example,dc=org",
                "dravanix.ldap.manager.password", "directory-search-secret",
                "dravanix.ldap.user.search.base", "ou=users,dc=example,dc=org",
                "dravanix.ldap.groups.map.context", true));
    }
}
