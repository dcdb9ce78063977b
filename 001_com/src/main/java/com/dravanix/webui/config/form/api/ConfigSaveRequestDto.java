/*
 * Request body record for saving a config group, carrying one required map from property name to
 * its new value, with untouched properties simply absent.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "Changed values of a config group")
public record ConfigSaveRequestDto(
	@Schema(
		requiredMode = REQUIRED,
		description = "Property name to new value: boolean, number, string or list of strings. "
			+ "Omitted properties keep their stored value, which is how an untouched password is sent.")
	Map<String, Object> values
) {
}
