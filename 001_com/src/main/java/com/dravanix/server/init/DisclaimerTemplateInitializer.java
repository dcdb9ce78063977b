/*
 * Registers the bundled default disclaimer templates (type 1: the login and the download
 * disclaimer) at startup, before the steps that adjust stored templates run.
 */
package com.dravanix.server.init;

import com.dravanix.server.manager.template.ITemplateManager;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(1)
@Component
public class DisclaimerTemplateInitializer extends TemplateInitializer {

    public DisclaimerTemplateInitializer(ITemplateManager templateManager) {
        super(templateManager);
    }

    @Override
    protected int getTemplateType() {
        return 1;
    }
}
