/*
 * Whether Windows/Kerberos single sign-on (the /sso paths) is switched on: the configuration value
 * dravanix.sso.enabled, read anew on every call so a change in the administration takes effect
 * without a restart.
 */
package com.dravanix.server.util;

import com.dravanix.config.application.LoadConfigService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class SsoPropertyHolder {

	public static final String SSO_ENABLED = "dravanix.sso.enabled";

	private final LoadConfigService loadConfigService;

	public boolean isSsoEnabled() {
		return loadConfigService.loadValueBooleanPrimitive(SSO_ENABLED);
	}
}
