/*
 * The config service over the config manager. Group values are read from and written to the
 * stored group: a group transfer object does not carry the group's own values, so the stored group
 * of its uuid stands in for it. Saving converts and validates every value by its property's type
 * first and then stores them together on the group.
 */
package com.dravanix.server.service;

import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.model.IPropertyProvider;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.model.UserGroup;
import com.dravanix.server.persistence.user.IUserGroupRepository;
import com.dravanix.service.IConfigService;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Plain key reads go straight to the config manager; only the provider-based reads go through
 * stored, and saveValues always writes to the stored group that matches the DTO's uuid.
 */
@Component
@RequiredArgsConstructor
public class ConfigServiceImpl implements IConfigService {

    /**
     * Properties of this scope are left out of the group definitions and refused by saveValues.
     */
    private static final String SCOPE_GLOBAL = "global";

    private final IConfigManager configManager;

    private final IUserGroupRepository userGroupRepository;

    @Override
    public Boolean findValueBoolean(String key) {
        return configManager.findValueBoolean(key);
    }

    @Override
    public Serializable findValue(String key) {
        return configManager.findValue(key);
    }

    @Override
    @Transactional(readOnly = true)
    public <T extends Serializable> T findValueOnPropertyProvider(String key, IPropertyProvider propertyProvider) {
        // Passing the provider through stored means a group DTO reads the values held by its
        // stored group, not by the DTO.
        return configManager.findValueOnPropertyProvider(key, stored(propertyProvider));
    }

    @Override
    @Transactional(readOnly = true)
    public String findValueStringOnPropertyProvider(String key, IPropertyProvider propertyProvider) {
        Serializable value = findValueOnPropertyProvider(key, propertyProvider);
        // A missing value returns null before any definition is loaded.
        if (value == null) {
            return null;
        }
        // The key's definition supplies the config type, which turns the typed value back into
        // text.
        IPropertyDefinition definition = configManager.loadPropertyDefinition(key);
        return definition.getConfigType().convertToString(value, definition);
    }

    @Override
    public Map<String, List<IPropertyDefinition>> findGroupedPropertyDefinitionsForUserGroups() {
        // LinkedHashMap keeps the groups in the order the definition map yields them.
        Map<String, List<IPropertyDefinition>> grouped = new LinkedHashMap<>();
        for (IPropertyGroupDefinition group : configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().values()) {
            // Global-scope and hidden properties are dropped; a group with none left is omitted
            // below rather than mapped to an empty list.
            List<IPropertyDefinition> definitions = group.getPropertyDefinitions().stream()
                    .filter(definition -> !SCOPE_GLOBAL.equals(definition.getScope()) && !definition.isHidden())
                    .toList();
            if (!definitions.isEmpty()) {
                grouped.put(group.getName(), definitions);
            }
        }
        return grouped;
    }

    @Override
    @Transactional
    public void saveValues(Map<String, Object> values, IUserGroup userGroup) {
        UserGroup group = userGroupRepository.findByUuid(userGroup.getUuid());
        Map<String, Serializable> converted = new LinkedHashMap<>();
        // The first pass converts and validates every entry before anything is written, so a
        // refused key or a failed validation throws while the group is still unchanged.
        values.forEach((key, submitted) -> {
            IPropertyDefinition definition = configManager.loadPropertyDefinition(key);
            if (SCOPE_GLOBAL.equals(definition.getScope())) {
                // The key is passed as both arguments of the KEY_UNKNOWN exception.
                throw new ConfigException(ConfigException.KEY_UNKNOWN, key, key);
            }
            // An empty string becomes null, meaning removal; any other string goes through
            // convertFromString; any other value is cast as it is.
            Serializable value = submitted instanceof String text
                    ? (text.isEmpty() ? null : definition.getConfigType().convertFromString(text, definition))
                    : (Serializable) submitted;
            // Null skips validation because it is only used to remove the property.
            if (value != null) {
                definition.getConfigType().validate(value, definition);
            }
            converted.put(key, value);
        });
        // The second pass applies the converted values in submission order: null removes the
        // property, and anything else sets it.
        converted.forEach((key, value) -> {
            if (value == null) {
                group.removeProperty(key);
            } else {
                group.addProperty(key, value);
            }
        });
        userGroupRepository.save(group);
    }

    /**
     * The stored group for a group transfer object, else the provider itself.
     */
    private IPropertyProvider stored(IPropertyProvider propertyProvider) {
        // Only a group that is not the UserGroup entity and has a uuid is replaced; an unknown
        // uuid falls back to the provider itself.
        if (propertyProvider instanceof IUserGroup group && !(group instanceof UserGroup) && group.getUuid() != null) {
            UserGroup storedGroup = userGroupRepository.findByUuid(group.getUuid());
            return storedGroup != null ? storedGroup : propertyProvider;
        }
        return propertyProvider;
    }
}
