/*
 * Module facts the user group page needs: the name of a module's switch, and which modules and
 * roles a module depends on or is depended on by, all the way down.
 */
package com.dravanix.service;

import java.util.Set;

public interface IModuleConfigService {

    /**
     * The boolean property that switches the module, "<module>.enabled".
     */
    String getModuleEnabledPropertyName(String moduleName);

    /**
     * The modules this module needs switched on, directly or through other modules; a set the
     * caller may change.
     */
    Set<String> getAllModuleDependencies(String moduleName);

    /**
     * The modules that need this module switched on and the roles that need its role, directly
     * or through other modules; a set the caller may change.
     */
    Set<String> getAllModuleDependents(String moduleName);
}
