/*
 * Decides whether the root account may reset its own password. It reads the boolean key
 * dravanix.password.reset.root.enabled on every call and caches nothing.
 */
package com.dravanix.user.domain.user.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.user.domain.user.model.RootPasswordResetPolicy;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ConfiguredRootPasswordResetPolicy implements RootPasswordResetPolicy {

    private final LoadConfigService loadConfigService;

    @Override
    public boolean isSelfServiceResetAllowed() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.password.reset.root.enabled");
    }
}
