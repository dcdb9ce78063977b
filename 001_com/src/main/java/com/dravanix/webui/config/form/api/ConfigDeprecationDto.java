/*
 * Carries the notice of a deprecated property: a translated hint that is always present, plus an
 * optional link label and link target.
 */
package com.dravanix.webui.config.form.api;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Deprecation notice of a config property")
public record ConfigDeprecationDto(
        @Schema(requiredMode = Schema.RequiredMode.REQUIRED) String hint,
        String linkLabel,
        String link) {
}
