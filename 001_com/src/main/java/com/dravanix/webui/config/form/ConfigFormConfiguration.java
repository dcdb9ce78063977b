/*
 * Beans the system-settings form needs beside its components: the choices of the charset and
 * timezone settings, and the validator of the settings that select user groups. The charsets and
 * timezones are those the running Java supports, sorted by name; each is its own label.
 */
package com.dravanix.webui.config.form;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.type.UserGroupConfigType;
import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.webui.config.provider.SimpleListItemProvider;
import com.dravanix.webui.validation.MultipleGroupSelectionValidator;

import java.nio.charset.Charset;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.stream.Collectors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
public class ConfigFormConfiguration {

    @Bean
    public SimpleListItemProvider charsetProvider() {
        var items = new LinkedHashMap<String, String>();
        // availableCharsets is sorted by canonical name already.
        Charset.availableCharsets().keySet().forEach(name -> items.put(name, name));
        var provider = new SimpleListItemProvider();
        provider.setItems(items);
        return provider;
    }

    @Bean
    public SimpleListItemProvider timezoneProvider() {
        var items = new LinkedHashMap<String, String>();
        ZoneId.getAvailableZoneIds().stream().sorted().forEach(id -> items.put(id, id));
        var provider = new SimpleListItemProvider();
        provider.setItems(items);
        return provider;
    }

    /**
     * Checks every property of type userGroup; an empty selection is allowed only for the
     * group-scoped ones. The same bean is declared by the web UI configuration, so this
     * declaration goes when that one joins the build.
     */
    @Bean
    public MultipleGroupSelectionValidator multipleGroupSelectionValidator(IUserGroupManager userGroupManager,
                                                                           IConfigManager configManager) {
        var isMultiSelect = configManager.getConfigDefinition()
                .getPropertyDefinitionsAsMap()
                .values()
                .stream()
                .filter(p -> p.getConfigType() instanceof UserGroupConfigType)
                .collect(Collectors.toMap(
                        IPropertyDefinition::getName, p -> "group".equalsIgnoreCase(p.getScope())));
        return new MultipleGroupSelectionValidator(userGroupManager, isMultiSelect);
    }
}
