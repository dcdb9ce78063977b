/*
 * Registers the bundled default hint templates (type 2: login page, maintenance, password and
 * SecuPass policy) at startup, before the steps that adjust stored templates run.
 */
package com.dravanix.server.init;

import com.dravanix.server.manager.template.ITemplateManager;

import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order(2)
@Component
public class HintTemplateInitializer extends TemplateInitializer {

    public HintTemplateInitializer(ITemplateManager templateManager) {
        super(templateManager);
    }

    @Override
    protected int getTemplateType() {
        return 2;
    }
}
