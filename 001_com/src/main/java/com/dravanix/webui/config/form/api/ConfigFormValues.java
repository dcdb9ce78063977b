/*
 * Converts the values of a JSON save request into the Serializable forms the form service
 * validates. It also maps binding field names back to property keys for error bodies. Both static
 * helpers are used by ConfigGroupApiService.
 */
package com.dravanix.webui.config.form.api;

import java.io.Serializable;
import java.util.Collection;

/** Translates the API's JSON values into the submitted-value shape the form service validates. */
final class ConfigFormValues {

    /**
     * Field names of submitted values have the form values[name]; propertyNameOf strips this
     * prefix and the closing bracket.
     */
    private static final String FIELD_PREFIX = "values[";

    /**
     * Static helpers only, so no instances.
     */
    private ConfigFormValues() {
    }

    /**
     * The result is only ever a String or a String array, so validation never sees a raw JSON
     * Boolean or Number.
     */
    static Serializable fromJson(Object value) {
        if (value == null) {
            // A JSON null is submitted as an empty string, the same value the assembler reports as
            // hasValue false.
            return "";
        }
        // Each element is stringified, so [1, null] becomes {"1", "null"}. A String array is later
        // accepted only for a MULTI_SELECT property.
        if (value instanceof Collection<?> items) {
            return items.stream().map(String::valueOf).toArray(String[]::new);
        }
        // Booleans and numbers become their text form, so true gives "true" and 2.5 gives "2.5".
        return String.valueOf(value);
    }

    /** {@code values[name]} to {@code name}; other field names are returned unchanged. */
    static String propertyNameOf(String field) {
        // Example: values[mail.host] gives mail.host. A name lacking the prefix or the trailing
        // bracket is returned unchanged.
        return field.startsWith(FIELD_PREFIX) && field.endsWith("]")
                ? field.substring(FIELD_PREFIX.length(), field.length() - 1)
                : field;
    }
}
