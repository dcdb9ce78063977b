/*
 * Builds the API's view of config groups from a loaded ConfigForm: summaries for the group list,
 * and the full group split into sections of fields. Each field is derived from its property
 * definition, the form's stored values and read-only set, and any list item provider registered
 * under the property name. All texts are resolved through the MessageSource by key conventions.
 * ConfigGroupApiService also calls widgetOf, so the widget that decides how a field is shown also
 * decides whether a list value may be saved to it. No state is kept between calls.
 */
package com.dravanix.webui.config.form.api;

import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.webui.config.form.ConfigForm;
import com.dravanix.webui.config.form.ConfigWidget;
import com.dravanix.webui.config.form.ConfigWidgets;
import com.dravanix.webui.config.provider.IListItemProvider;
import com.dravanix.webui.config.provider.ListItemProviderRegistry;
import com.dravanix.webui.util.WebuiTools;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;

/**
 * Turns a {@link ConfigForm} into the DTOs of the config API.
 */
@Component
@RequiredArgsConstructor
@Log4j2
public class ConfigGroupDtoAssembler {

    /**
     * Definition attribute names whose values are copied into uiParent and uiExclusiveWith; blank
     * values become null.
     */
    private static final String ATTR_UI_PARENT = "uiParent";
    private static final String ATTR_UI_EXCLUSIVE_WITH = "uiExclusiveWith";

    private final MessageSource messageSource;
    private final ListItemProviderRegistry listItemProviderRegistry;

    /**
     * The label is the translated group name, falling back to the name itself. The hint is null
     * when the name.hint key is missing or blank.
     */
    public ConfigGroupSummaryDto toSummary(IPropertyGroupDefinition groupDefinition, Locale locale) {
        return new ConfigGroupSummaryDto(
                groupDefinition.getName(),
                message(groupDefinition.getName(), locale),
                optionalMessage(groupDefinition.getName() + ".hint", locale));
    }

    public ConfigGroupDto toDto(ConfigForm configForm, Locale locale) {
        IPropertyGroupDefinition groupDef = configForm.getGroupDef();
        var definitionsByName = groupDef.getPropertyDefinitionsAsMap();

        // Section labels come from config.uigroup.<key>, so a section keyed mail uses
        // config.uigroup.mail. Each field name is looked up in the group's definitions.
        List<ConfigSectionDto> sections = configForm.getUiGroups().entrySet().stream()
                .map(section -> new ConfigSectionDto(
                        section.getKey(),
                        message("config.uigroup." + section.getKey(), locale),
                        section.getValue().stream()
                                .map(name -> toField(definitionsByName.get(name), configForm, locale))
                                .toList()))
                .toList();

        return new ConfigGroupDto(
                groupDef.getName(),
                message(groupDef.getName(), locale),
                optionalMessage(groupDef.getName() + ".hint", locale),
                sections);
    }

    /** Falls back to a text widget, with a warning, for config types that have no widget. */
    public ConfigWidget widgetOf(IPropertyDefinition definition) {
        String name = definition.getName();
        // The widget choice depends on whether a list item provider is registered under the
        // property name, which ConfigWidgets.of receives as its second argument.
        return ConfigWidgets.of(definition, listItemProviderRegistry.getMappings().containsKey(name))
                .orElseGet(() -> {
                    // Falling back instead of failing keeps the whole group readable when one type
                    // has no widget.
                    log.warn("Config property '{}' has type '{}' without a widget; showing it as text",
                            name, definition.getConfigType().getTypeName());
                    return ConfigWidget.TEXT;
                });
    }

    private ConfigFieldDto toField(IPropertyDefinition definition, ConfigForm configForm, Locale locale) {
        String name = definition.getName();
        // A provider found here gives the field its options; without one, options stays null.
        IListItemProvider itemProvider = listItemProviderRegistry.getMappings().get(name);
        ConfigWidget widget = widgetOf(definition);
        Serializable rawValue = configForm.getValues().get(name);
        // Passwords, files and secure properties only report whether a value is stored.
        boolean valueHidden = widget == ConfigWidget.PASSWORD || widget == ConfigWidget.FILE || definition.isSecure();
        // An empty string counts as no value, so "" and null both give false, while a stored false
        // or 0 gives true.
        boolean hasValue = rawValue != null && !(rawValue instanceof String string && string.isEmpty());
        Enablement enablement = enablementOf(definition, configForm);

        // A field is read-only when its definition says so or when the form lists it among its
        // read-only properties.
        return new ConfigFieldDto(
                name,
                widget,
                message("config.property." + name, locale),
                optionalMessage("config.property.hint." + name, locale),
                valueHidden ? null : jsonValueOf(definition, rawValue),
                hasValue,
                definition.isReadOnly() || configForm.getReadOnlyProperties().contains(name),
                enablement.disabledReason(), enablement.enabledBy(),
                StringUtils.trimToNull(definition.getAttributes().get(ATTR_UI_PARENT)),
                StringUtils.trimToNull(definition.getAttributes().get(ATTR_UI_EXCLUSIVE_WITH)),
                definition.isRestartRequired(),
                itemProvider == null ? null : optionsOf(itemProvider, locale),
                ConfigWidgets.minOf(definition).orElse(null),
                deprecationOf(definition, locale));
    }

    /**
     * Why a field of a licensed group cannot be edited: the module is not licensed, or its enable switch
     * is off. If the switch is shown in the form, the field names it instead.
     */
    private static Enablement enablementOf(IPropertyDefinition definition, ConfigForm configForm) {
        // Example: in a license-requiring group named mail, a field other than the module switch
        // gets enabledBy mail.enabled when that key is shown in the form. Otherwise the field is
        // disabled unless the stored value of mail.enabled parses as true.
        IPropertyGroupDefinition groupDef = configForm.getGroupDef();
        // Groups without a license requirement never disable a field.
        if (!groupDef.isRequiresLicense()) {
            return new Enablement(null, null);
        }
        // This check comes first, so an unlicensed module disables every field, its own switch
        // included.
        if (!WebuiTools.isModuleLicensed(groupDef.getName())) {
            return new Enablement(ConfigFieldDto.DisabledReason.LICENSE_MISSING, null);
        }
        // The switch itself stays editable so the module can be turned on.
        if (WebuiTools.isModuleEnabledProperty(definition.getName())) {
            return new Enablement(null, null);
        }
        String enabledKey = groupDef.getName() + ".enabled";
        // When the switch is shown, the client decides from its live checkbox state, so no
        // disabled reason is set here.
        if (isShown(configForm, enabledKey)) {
            return new Enablement(null, enabledKey);
        }
        // A switch that is not shown counts as on only when its stored value is true.
        return Boolean.parseBoolean(String.valueOf(configForm.getValues().get(enabledKey)))
                ? new Enablement(null, null)
                : new Enablement(ConfigFieldDto.DisabledReason.MODULE_DISABLED, null);
    }

    private static boolean isShown(ConfigForm configForm, String propertyName) {
        // True if any section lists the property, whichever section it is.
        return configForm.getUiGroups().values().stream().anyMatch(keys -> keys.contains(propertyName));
    }

    /**
     * Every return in enablementOf sets at most one of the two components.
     */
    private record Enablement(ConfigFieldDto.DisabledReason disabledReason, String enabledBy) {
    }

    /**
     * Booleans, numbers, strings and string arrays are sent as they are; any other value as the string form
     * of its config type.
     */
    private static Object jsonValueOf(IPropertyDefinition definition, Serializable rawValue) {
        // A null passes through unchanged and reaches the client as a null value.
        if (rawValue == null || rawValue instanceof Boolean || rawValue instanceof Number
                || rawValue instanceof String || rawValue instanceof String[]) {
            return rawValue;
        }
        return definition.getConfigType().convertToString(rawValue, definition);
    }

    private List<ConfigOptionDto> optionsOf(IListItemProvider itemProvider, Locale locale) {
        // Option values are the provider's keys. Each item value is used as a message code for the
        // label and falls back to its own text. The provider map's order is kept.
        return itemProvider.getItems().entrySet().stream()
                .map(option -> new ConfigOptionDto(option.getKey(), message(String.valueOf(option.getValue()), locale)))
                .toList();
    }

    private ConfigDeprecationDto deprecationOf(IPropertyDefinition definition, Locale locale) {
        // Only properties flagged with a deprecated hint get a notice.
        if (!definition.isDeprecatedHint()) {
            return null;
        }
        String name = definition.getName();
        // The hint falls back to its message code. The link label is null when untranslated, and
        // the link is null when blank.
        return new ConfigDeprecationDto(
                message("config.property.deprecated." + name, locale),
                optionalMessage("config.property.deprecated.link." + name, locale),
                StringUtils.trimToNull(definition.getDeprecatedLink()));
    }

    private String message(String code, Locale locale) {
        // Missing translations yield the code itself, so required labels are never null.
        return messageSource.getMessage(code, null, code, locale);
    }

    private String optionalMessage(String code, Locale locale) {
        // The empty default turns a missing or blank translation into null, which is how optional
        // texts are left out.
        return StringUtils.trimToNull(messageSource.getMessage(code, null, "", locale));
    }
}
