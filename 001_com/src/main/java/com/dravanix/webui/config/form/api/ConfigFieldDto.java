/*
 * Describes one config property as the API sends it: the widget to render, its translated texts,
 * the current value, and the flags and key references that link fields to each other.
 * ConfigGroupDtoAssembler.toField builds every instance. For passwords, files and secure
 * properties the value is withheld, so clients must read hasValue to tell whether anything is
 * stored. enabledBy, uiParent and uiExclusiveWith hold keys of other fields, so a client resolves
 * them within the same group response.
 */
package com.dravanix.webui.config.form.api;

import com.dravanix.webui.config.form.ConfigWidget;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Optional components are null rather than empty. options is null when no list item provider is
 * registered for the key. min is null when the definition has no lower bound, and deprecation is
 * null unless the property is flagged. The uiParent and uiExclusiveWith attributes are trimmed to
 * null when blank.
 */
@Schema(description = "A single config property and everything needed to render its input")
public record ConfigFieldDto(
        @Schema(description = "Property name, the key in the save request", requiredMode = Schema.RequiredMode.REQUIRED)
        String key,

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        ConfigWidget widget,

        @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
        String label,

        @Schema(description = "Translated help text; may contain <br> and <i> markup")
        String hint,

        @Schema(description = "Current value: boolean, number, string or list of strings. Always null for passwords, "
                + "secure properties and files; see hasValue.")
        Object value,

        @Schema(description = "Whether a value is stored; the only information sent for passwords, secure properties "
                + "and files", requiredMode = Schema.RequiredMode.REQUIRED)
        boolean hasValue,

        @Schema(description = "Shown but never saved", requiredMode = Schema.RequiredMode.REQUIRED)
        boolean readOnly,

        @Schema(description = "Why the field cannot be edited, or null if it can")
        DisabledReason disabledReason,

        @Schema(description = "Key of the checkbox that must be checked for this field to be editable "
                + "(the module-enabled switch of a licensed group)")
        String enabledBy,

        @Schema(description = "Key of the checkbox this field is nested under; it is read-only while that "
                + "checkbox is unchecked")
        String uiParent,

        @Schema(description = "Key of the checkbox that is unchecked when this one gets checked")
        String uiExclusiveWith,

        @Schema(description = "Whether changing the value only takes effect after a restart",
                requiredMode = Schema.RequiredMode.REQUIRED)
        boolean restartRequired,

        @Schema(description = "Choices of a SELECT or MULTI_SELECT field")
        List<ConfigOptionDto> options,

        @Schema(description = "Lower bound of a NUMBER field")
        Integer min,

        @Schema(description = "Set when the property is deprecated")
        ConfigDeprecationDto deprecation) {

    /**
     * Why a field cannot be edited.
     */
    public enum DisabledReason {
        /** The module the field belongs to is not licensed. */
        LICENSE_MISSING,
        /** The module is licensed but switched off. */
        MODULE_DISABLED
    }
}
