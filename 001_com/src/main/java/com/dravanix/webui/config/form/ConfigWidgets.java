/*
 * Maps a property's config type name to the widget the settings view uses, plus an optional
 * minimum for number inputs. Fixed mappings win first; otherwise the type's set and whether
 * options exist decide between text and a select widget.
 */
package com.dravanix.webui.config.form;

import com.dravanix.config.model.IPropertyDefinition;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Derives the {@link ConfigWidget} a config property renders as from its config type name. */
public final class ConfigWidgets {

    private static final Set<String> TEXT_OR_SELECT = Set.of(
            "string", "integer", "long", "charset", "timezone", "path", "userTimestampField", "accountCleanupAction",
            "level1PasswordProtectionMode", "syslogProtocol", "email", "emails", "existingUserEmail",
            "usersWithSecuPassEmailList", "mimeTypes", "regex", "timeout", "fileSize", "cron", "ipRange");

    private static final Set<String> TEXT_OR_MULTI_SELECT = Set.of("stringArray", "userGroup");

    /** Config types that always render as the same fixed widget. */
    private static final Map<String, ConfigWidget> FIXED = Map.of(
            "boolean", ConfigWidget.CHECKBOX,
            "password", ConfigWidget.PASSWORD,
            "file", ConfigWidget.FILE,
            "color", ConfigWidget.COLOR,
            "datetime", ConfigWidget.DATETIME,
            "url", ConfigWidget.URL,
            "timePeriod", ConfigWidget.NUMBER,
            "timePeriodDays", ConfigWidget.NUMBER,
            "fileSizeMegabytes", ConfigWidget.NUMBER);

    /** Minimal accepted value for {@link ConfigWidget#NUMBER} config types. */
    private static final Map<String, Integer> MIN = Map.of(
            "timePeriod", 1,
            "timePeriodDays", 1,
            "fileSizeMegabytes", -1);

    private ConfigWidgets() {
    }

    public static Optional<ConfigWidget> of(IPropertyDefinition property, boolean hasOptions) {
        return of(property.getConfigType().getTypeName(), hasOptions);
    }

    /** Returns empty for config types without a dedicated widget. */
    static Optional<ConfigWidget> of(String typeName, boolean hasOptions) {
        // Example: "boolean" always gives CHECKBOX, whatever hasOptions is.
        if (FIXED.containsKey(typeName)) {
            return Optional.of(FIXED.get(typeName));
        }
        // Example: "integer" gives SELECT when options exist and TEXT otherwise; "stringArray"
        // below gives MULTI_SELECT or TEXT.
        if (TEXT_OR_SELECT.contains(typeName)) {
            return Optional.of(hasOptions ? ConfigWidget.SELECT : ConfigWidget.TEXT);
        }
        if (TEXT_OR_MULTI_SELECT.contains(typeName)) {
            return Optional.of(hasOptions ? ConfigWidget.MULTI_SELECT : ConfigWidget.TEXT);
        }
        // Unlisted type names, for example one not in any of the three tables, yield empty, and
        // the caller then has no widget for the property.
        return Optional.empty();
    }

    /** Minimal accepted value for {@link ConfigWidget#NUMBER} config types, empty if unbounded. */
    public static Optional<Integer> minOf(IPropertyDefinition property) {
        // Only the three types in MIN have a bound; "timePeriod" yields 1, while "integer" yields
        // empty, meaning unbounded.
        return Optional.ofNullable(MIN.get(property.getConfigType().getTypeName()));
    }
}
