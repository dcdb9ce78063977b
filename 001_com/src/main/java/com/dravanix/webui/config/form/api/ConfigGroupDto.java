/*
 * Response of reading one group: its technical name, translated label, optional hint, and the
 * sections that hold its fields.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Sections follow the form's UI group order, and fields follow each section's name list. hint is
 * null when no translation exists.
 */
@Schema(description = "A config group with the fields the current user may see, in display order")
public record ConfigGroupDto(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String name,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String label,
        String hint,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) List<ConfigSectionDto> sections) {
}
