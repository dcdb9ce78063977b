/*
 * One-time startup step that grants every non-anonymous system group the roles of modules that are
 * both licensed and switched on in configuration. doInit collects the groups, resolves one Role
 * per active module through getOrCreateRole, and then adds missing roles group by group. The
 * collaborators arrive through the setters after construction, so they are available only once
 * injection has finished. enabled() reports false while the license is temporary.
 */
package com.dravanix.server.init;

import com.dravanix.config.application.LoadConfig;
import com.dravanix.config.application.StoreConfig;
import com.dravanix.config.application.dto.Config;
import com.dravanix.config.application.dto.ConfigKey;
import com.dravanix.domain.commons.model.Result;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.license.IsLicenseTemporary;
import com.dravanix.server.manager.security.GetOrCreateRole;
import com.dravanix.server.manager.security.ISecurityManager;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.server.model.Role;

import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Adds the roles of the licensed and enabled modules to the existing non-anonymous system groups.
 */
@Order(5)
@Component
@Log4j2
public class AddModuleRolesToGroupsStartupInitializer extends BaseTransactionalOneTimeStartupInitializer {

    private static final String ENABLED_CONFIG_KEY = "dravanix.init.add.module.roles.executed";
    private ISecurityManager securityManager;
    private GetOrCreateRole getOrCreateRole;
    private IUserGroupManager userGroupManager;
    private ILicenseManager licenseManager;
    private IsLicenseTemporary isLicenseTemporary;
    /**
     * Kept here as well as being handed to the base class, because isModuleEnabled reads each
     * module's flag through it.
     */
    private final LoadConfig loadConfig;

    public AddModuleRolesToGroupsStartupInitializer(LoadConfig loadConfig, StoreConfig storeConfig) {
        super(loadConfig, storeConfig, ENABLED_CONFIG_KEY);
        this.loadConfig = loadConfig;
    }

    private List<IUserGroup> getNonAnonymousSystemGroups() {
        List<IUserGroup> groups = userGroupManager.findAllSystemGroups();
        // CollectionUtils.filter removes, in place, every element for which the predicate is
        // false, so the list from findAllSystemGroups must be mutable. GROUP_ANONYMOUS is dropped
        // by exact name.
        CollectionUtils.filter(groups, group -> !("GROUP_ANONYMOUS".equals(group.getName())));
        return groups;
    }

    private List<String> getActiveModuleNames() {
        // A copy is taken because filter mutates its list and ALL_MODULE_NAMES must stay intact.
        List<String> modules = new ArrayList<>(com.dravanix.license.Module.ALL_MODULE_NAMES);
        CollectionUtils.filter(modules, moduleName -> licenseManager.hasModuleEnabled(moduleName));
        // The license filter runs first, so the config flag is read only for licensed modules.
        CollectionUtils.filter(modules, this::isModuleEnabled);
        return modules;
    }

    /**
     * Reads the boolean at "<module>.enabled"; for example, module "abc" gives "abc.enabled". A
     * failed load throws IllegalStateException with the key and the failure, which aborts the
     * whole step instead of treating the module as disabled.
     */
    private boolean isModuleEnabled(String moduleName) {
        ConfigKey key = ConfigKey.of(moduleName + ".enabled");
        Either<?, Config> result = loadConfig.load(key);
        if (Result.hasFailed(result)) {
            throw new IllegalStateException("Cannot read " + key.getKey() + ": " + Result.getFailure(result));
        }
        return Result.getSuccess(result).convert().asBoolean();
    }

    @Override
    public boolean enabled() {
        return !isLicenseTemporary.isLicenseTemporary();
    }

    @Override
    protected void doInit() {
        List<IUserGroup> usersGroups = getNonAnonymousSystemGroups();
        List<Role> modules = getActiveModuleNames().stream().map(getOrCreateRole::getOrCreateRole).toList();

        log.debug("Adding modules roles to groups");
        for (IUserGroup userGroup : usersGroups) {
            boolean groupModified = false;
            for (Role role : modules) {
                if (addModuleToGroup(userGroup, role)) {
                    groupModified = true;
                }
            }
            // Each group is saved once, after all roles have been tried, and only if at least one
            // role was added.
            if (groupModified) {
                securityManager.saveUserGroup(userGroup);
            }
        }
    }

    private boolean addModuleToGroup(IUserGroup group, Role module) {
        // A role already held under the same name counts as present, and the group is left
        // unchanged.
        if (group.getRoles().stream().anyMatch(role -> module.getName().equals(role.getName()))) {
            return false;
        }
        boolean addRole = false;
        // user group type 10 marks the admin group, which also gets licensed module roles
        final boolean isAdminGroup = group.getUserGroupType() == 10;
        // An unmet dependency blocks the role for every group, the admin group included.
        final boolean removeRoleAsDependencyNotFulfilled = !securityManager.checkRoleDependenciesFulfilled(group, module.getName());
        // For example, a licensed role goes only to the admin group, while an unlicensed role goes
        // to every group. In both cases the role is added only when its dependencies hold.
        if ((!module.isLicensed() || isAdminGroup) && !removeRoleAsDependencyNotFulfilled) {
            group.addRole(module);
            addRole = true;
        }

        return addRole;
    }

    @Autowired
    public void setLicenseManager(@Qualifier("licenseManager") ILicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }

    @Autowired
    public void setIsLicenseTemporary(IsLicenseTemporary isLicenseTemporary) {
        this.isLicenseTemporary = isLicenseTemporary;
    }

    @Autowired
    public void setSecurityManager(@Qualifier("securityManager") ISecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    @Autowired
    public void setGetOrCreateRole(GetOrCreateRole getOrCreateRole) {
        this.getOrCreateRole = getOrCreateRole;
    }

    @Autowired
    public void setUserGroupManager(@Qualifier("userGroupManager") IUserGroupManager userGroupManager) {
        this.userGroupManager = userGroupManager;
    }
}
