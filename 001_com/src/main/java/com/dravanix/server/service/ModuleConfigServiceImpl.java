/*
 * The module service over the config definition: a module depends on the modules whose switches
 * its config group is conditional on, and the module config manager names the modules that
 * depend on it. Roles come in through RoleUtil, which names the roles that depend on a module's
 * role. Both sets are followed to the end.
 */
package com.dravanix.server.service;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.server.util.RoleUtil;
import com.dravanix.service.IModuleConfigService;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class ModuleConfigServiceImpl implements IModuleConfigService {

    private static final String ENABLED_SUFFIX = ".enabled";

    private final IConfigManager configManager;

    private final IModuleConfigManager moduleConfigManager;

    @Override
    public String getModuleEnabledPropertyName(String moduleName) {
        return moduleName + ENABLED_SUFFIX;
    }

    @Override
    public Set<String> getAllModuleDependencies(String moduleName) {
        return closure(moduleName, this::findModuleDependencies);
    }

    @Override
    public Set<String> getAllModuleDependents(String moduleName) {
        Set<String> dependents = closure(moduleName, moduleConfigManager::findDependentModules);
        Set<String> roles = new HashSet<>();
        for (String module : dependents) {
            roles.addAll(RoleUtil.getRoleDependents(module));
        }
        roles.addAll(RoleUtil.getRoleDependents(moduleName));
        dependents.addAll(roles);
        return dependents;
    }

    /**
     * The modules whose switch the module's config group is conditional on.
     */
    private List<String> findModuleDependencies(String moduleName) {
        IPropertyGroupDefinition group = configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().get(moduleName);
        if (group == null) {
            return List.of();
        }
        return group.getConditionalOn().stream()
                .filter(condition -> condition.endsWith(ENABLED_SUFFIX))
                .map(condition -> StringUtils.removeEnd(condition, ENABLED_SUFFIX))
                .filter(module -> configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().containsKey(module))
                .toList();
    }

    /**
     * Everything reachable from the module through next, without the module itself.
     */
    private static Set<String> closure(String moduleName, Function<String, Collection<String>> next) {
        Set<String> found = new HashSet<>();
        Deque<String> open = new ArrayDeque<>(next.apply(moduleName));
        while (!open.isEmpty()) {
            String module = open.pop();
            if (!module.equals(moduleName) && found.add(module)) {
                open.addAll(next.apply(module));
            }
        }
        return found;
    }
}
