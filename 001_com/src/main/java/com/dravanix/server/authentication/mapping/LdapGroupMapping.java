/*
 * Supplies the settings of one LDAP directory for GroupMapping: whether the directory's groups
 * are mapped onto local groups of the same name, whether they replace the user's groups on every
 * login, and the default groups of a new user. They are read from the directory's keys (its
 * prefix, e.g. "dravanix.ldap." or "dravanix.ldap.01.") on every call.
 */
package com.dravanix.server.authentication.mapping;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.server.manager.usergroup.IUserGroupManager;

public class LdapGroupMapping extends GroupMapping {

    private final LoadConfigService loadConfigService;
    private final String prefix;

    public LdapGroupMapping(IUserGroupManager userGroupManager, LoadConfigService loadConfigService, String prefix) {
        super(userGroupManager, loadConfigService);
        this.loadConfigService = loadConfigService;
        this.prefix = prefix;
    }

    @Override
    protected boolean isMapContextGroups() {
        return loadConfigService.loadValueBooleanPrimitive(prefix + "groups.map.context");
    }

    @Override
    protected boolean isOverwriteGroups() {
        return loadConfigService.loadValueBooleanPrimitive(prefix + "groups.overwrite");
    }

    @Override
    protected String[] getDefaultGroups() {
        // No default groups configured reads as none.
        String[] groups = loadConfigService.loadValueStringArray(prefix + "default.groups");
        return groups == null ? new String[0] : groups;
    }
}
