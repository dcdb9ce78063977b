/*
 * Answers whether the product improvement program (PIP) is on: for this installation, when it is
 * enabled on the server (dravanix.productImprovementProgram.enabled) and switched on for the
 * whole account (dravanix.productImprovementProgram.global.enabled); for a user, when it is on
 * for the installation and the user has not declined it. Listeners name the bean in their
 * conditions as "retrievePipEnabledInformation".
 */
package com.dravanix.productimprovementprogram.domain.productimprovementprogram.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component("retrievePipEnabledInformation")
@RequiredArgsConstructor
public class RetrievePipEnabledInformation {

    private final IConfigManager configManager;

    public boolean isPipEnabledForInstance() {
        return configManager.findValueBooleanPrimitive("dravanix.productImprovementProgram.enabled")
                && configManager.findValueBooleanPrimitive("dravanix.productImprovementProgram.global.enabled");
    }

    public boolean isPipEnabledRespectingInstanceSetting(final IUser user) {
        return isPipEnabledForInstance() && user.isPipEnabled();
    }
}
