/*
 * One entry of the group list: the name used in the group URLs, plus its translated label and
 * optional description.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Built by ConfigGroupDtoAssembler.toSummary. The label falls back to the group name when
 * untranslated, and hint is null when no translation exists.
 */
@Schema(description = "A config group listed in the system settings")
public record ConfigGroupSummaryDto(
        @Schema(description = "Technical group name, used in the group URLs", requiredMode = Schema.RequiredMode.REQUIRED)
        String name,
        @Schema(description = "Translated group name", requiredMode = Schema.RequiredMode.REQUIRED)
        String label,
        @Schema(description = "Translated group description; may contain <br> and <i> markup")
        String hint) {
}
