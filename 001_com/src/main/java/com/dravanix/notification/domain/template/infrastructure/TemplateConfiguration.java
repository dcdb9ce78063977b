/*
 * Builds the template rendering and localization components as Spring beans around one shared
 * ConfigManagerAdapter, which wraps the injected IConfigManager and is passed to the renderer, the
 * message source and both section builders. Messages flow through a chain:
 * NotificationMessageSource feeds TemplateMessages, which CreateDefaultSections uses, and that in
 * turn feeds CreateTemplateDataWithDefaultSections together with the module config manager.
 */
package com.dravanix.notification.domain.template.infrastructure;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.manager.IModuleConfigManager;
import com.dravanix.notification.domain.template.application.CreateDefaultSections;
import com.dravanix.notification.domain.template.application.CreateTemplateDataWithDefaultSections;

import org.apache.velocity.app.VelocityEngine;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Central configuration class for Template-related Components.
 */
@Configuration(proxyBeanMethods = false)
public class TemplateConfiguration {

	/*
	 * Prefix in classpath for template-definitions.
	 */
	public static final String DEFAULT_LOAD_PATH_PREFIX = "/META-INF/email-templates/src/templates/";

	/**
	 * Because proxyBeanMethods is false, bean methods are not intercepted, so every dependency
	 * arrives as a method parameter; calling another bean method directly here would build a
	 * second, unshared instance.
	 */
	@Bean
	ConfigManagerAdapter configManagerAdapter(IConfigManager cm) {
		return new ConfigManagerAdapter(cm);
	}

	@Bean
	RenderTemplate renderTemplate(ConfigManagerAdapter configManager) {
		// Each RenderTemplate gets its own new VelocityEngine and loads definitions below
		// DEFAULT_LOAD_PATH_PREFIX.
		return new RenderTemplate(new VelocityEngine(), DEFAULT_LOAD_PATH_PREFIX, configManager);
	}

	@Bean
	CreateDefaultSections createDefaultSections(TemplateMessages templateMessages, ConfigManagerAdapter configManager) {
		return new CreateDefaultSections(templateMessages, configManager);
	}

	@Bean
	CreateTemplateDataWithDefaultSections createTemplateDataWithDefaultSections(ConfigManagerAdapter cm, CreateDefaultSections createDefaultSections,
		IModuleConfigManager moduleConfigManager) {
		return new CreateTemplateDataWithDefaultSections(cm, createDefaultSections, moduleConfigManager);
	}

	/*
	 * Beans related to message source and locale-keys.
	 */

	@Bean
	NotificationMessageSource notificationMessageSource(ConfigManagerAdapter configManager) {
		return new NotificationMessageSource(configManager);
	}

	@Bean
	TemplateMessages templateMessages(NotificationMessageSource notificationMessageSource) {
		return new TemplateMessages(notificationMessageSource);
	}

}
