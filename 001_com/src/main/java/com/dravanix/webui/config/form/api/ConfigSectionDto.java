/*
 * Record for one section of a config form: a key, a display label and the field records shown in
 * it, all marked required.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "A collapsible section of a config group (the uiGroup of its properties)")
public record ConfigSectionDto(
	@Schema(requiredMode = REQUIRED) String key,
	@Schema(requiredMode = REQUIRED) String label,
	@Schema(requiredMode = REQUIRED) List<ConfigFieldDto> fields
) {
}
