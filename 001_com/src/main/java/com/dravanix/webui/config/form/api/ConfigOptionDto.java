/*
 * One choice of a list field: a list item provider's key as value, with the translated text of its
 * item as label.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "A choice of a select field")
public record ConfigOptionDto(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String value,
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String label) {
}
