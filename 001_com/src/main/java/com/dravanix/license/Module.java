/*
 * The licensed modules of the server by name. A module is a config group that requires a licence
 * and has its own switch "<module>.enabled"; its name is also the authority of the role that
 * grants it to a user group, e.g. "config.group.reporting".
 */
package com.dravanix.license;

import com.dravanix.config.GroupKey;

import java.util.List;

public final class Module {

    /**
     * Every licensed module with a switch.
     */
    public static final List<String> ALL_MODULE_NAMES = List.of(
            GroupKey.CONFIG_GROUP_DATAROOMS,
            GroupKey.CONFIG_GROUP_SECUFORMS,
            GroupKey.CONFIG_GROUP_REMOTING,
            GroupKey.CONFIG_GROUP_REPORTING,
            GroupKey.CONFIG_GROUP_SECUPASS,
            GroupKey.CONFIG_GROUP_SECURE_MAIL
    );

    /**
     * The modules a user group's page offers as permissions: all of them (the page itself leaves
     * out the SecuForms module, which is not granted to groups).
     */
    public static final List<String> CUSTOMIZABLE_MODULES = ALL_MODULE_NAMES;

    private Module() {
    }
}
