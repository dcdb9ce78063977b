/*
 * Response record returned after a config group is saved, holding one required flag that tells the
 * client a restart is needed.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Schema(description = "Outcome of saving a config group")
public record ConfigSaveResultDto(
	@Schema(
		requiredMode = REQUIRED,
		description = "Whether a changed value only takes effect after a restart")
	boolean restartRequired
) {
}
