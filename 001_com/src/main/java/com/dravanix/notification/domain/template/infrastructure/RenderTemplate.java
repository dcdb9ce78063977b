/*
 * Renders a notification mail to HTML with Velocity. The frame notification.vm below the load path
 * holds the title, the layout's own template from layouts/ and the default sections; the
 * configured link colour and server name come from the ConfigManagerAdapter at each rendering.
 */
package com.dravanix.notification.domain.template.infrastructure;

import com.dravanix.notification.domain.template.model.TemplateData;

import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

public class RenderTemplate {

    private static final String FRAME_TEMPLATE = "notification.vm";

    private final VelocityEngine velocityEngine;

    private final String loadPathPrefix;

    private final ConfigManagerAdapter configManagerAdapter;

    /**
     * Sets the engine up to load the templates from the classpath and initialises it. Strict mode
     * makes a reference that a template gets wrong fail the rendering instead of printing as text.
     */
    public RenderTemplate(VelocityEngine velocityEngine, String loadPathPrefix, ConfigManagerAdapter configManagerAdapter) {
        this.velocityEngine = velocityEngine;
        this.loadPathPrefix = loadPathPrefix;
        this.configManagerAdapter = configManagerAdapter;
        velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADERS, "classpath");
        velocityEngine.setProperty(RuntimeConstants.RESOURCE_LOADER + ".classpath." + RuntimeConstants.RESOURCE_LOADER_CLASS,
                ClasspathResourceLoader.class.getName());
        velocityEngine.setProperty(RuntimeConstants.INPUT_ENCODING, StandardCharsets.UTF_8.name());
        velocityEngine.setProperty(RuntimeConstants.RUNTIME_REFERENCES_STRICT, true);
        velocityEngine.init();
    }

    public String renderTemplate(TemplateData<?> templateData) {
        VelocityContext context = new VelocityContext();
        context.put("data", templateData);
        context.put("layout", templateData.getLayout());
        context.put("sections", templateData.getSections());
        context.put("config", configManagerAdapter.getTemplateConfigData());
        context.put("layoutTemplate", loadPathPrefix + "layouts/" + templateData.getLayout().getTemplateName() + ".vm");

        Template template = velocityEngine.getTemplate(loadPathPrefix + FRAME_TEMPLATE, StandardCharsets.UTF_8.name());
        StringWriter html = new StringWriter();
        template.merge(context, html);
        return html.toString();
    }
}
