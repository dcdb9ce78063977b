/*
 * Offers the user groups as choices of the settings that select groups: each group's uuid, the
 * stored value, mapped to its name. The groups are read afresh on every call, lowest rank first,
 * so a group created or renamed shows at once. The groups that must not be chosen in the
 * configuration (the root and anonymous groups) are left out.
 */
package com.dravanix.webui.config.provider;

import com.dravanix.model.IUserGroup;
import com.dravanix.server.manager.usergroup.IUserGroupManager;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("groupProvider")
public class UserGroupListItemProvider implements IListItemProvider {

    private final IUserGroupManager userGroupManager;

    /**
     * Names and uuids of the groups that are never offered.
     */
    private final Set<String> disallowedGroups;

    public UserGroupListItemProvider(IUserGroupManager userGroupManager,
                                     @Qualifier("forConfigurationDisallowedUserGroups") Set<String> disallowedGroups) {
        this.userGroupManager = userGroupManager;
        this.disallowedGroups = disallowedGroups;
    }

    @Override
    public Map<String, String> getItems() {
        var items = new LinkedHashMap<String, String>();
        for (IUserGroup group : userGroupManager.findAllGroupsOrderedByRank()) {
            if (!disallowedGroups.contains(group.getName()) && !disallowedGroups.contains(group.getUuid())) {
                items.put(group.getUuid(), group.getName());
            }
        }
        return items;
    }
}
