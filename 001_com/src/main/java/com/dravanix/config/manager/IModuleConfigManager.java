/*
 * Answers the state of the modules: config groups switched by their own "<group>.enabled"
 * property. A group that requires a licence is in effect only when the licence holds it and its
 * switch is on; any other module only needs its switch.
 */
package com.dravanix.config.manager;

import java.util.List;

public interface IModuleConfigManager {

    /**
     * Whether the module may be used under the installed licence: the licence holds it, or its
     * group requires no licence. E.g. "config.group.datarooms".
     */
    boolean isModuleLicensed(String module);

    /**
     * Whether the module is licensed and switched on.
     */
    boolean isModuleEnabled(String module);

    /**
     * The modules whose group applies only while this module is switched on, that is whose
     * conditionalOn names "<module>.enabled".
     */
    List<String> findDependentModules(String module);
}
