/*
 * Error body record for a rejected config save, mapping each failing property name to its message;
 * its schema states nothing was stored.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "Values that were rejected; nothing was saved")
public record ConfigValidationErrorDto(
	@Schema(
		requiredMode = REQUIRED,
		description = "Property name to translated error message")
	Map<String, String> fieldErrors
) {
}
