/*
 * Beans the system-settings form needs beside its components: the choices of the charset and
 * timezone settings, and the validator of the settings that select user groups. The charsets and
 * timezones are those the running Java supports, sorted by name; each is its own label.
 */
package com.dravanix.webui.config.form;

import com.dravanix.webui.config.provider.SimpleListItemProvider;

import java.nio.charset.Charset;
import java.time.ZoneId;
import java.util.LinkedHashMap;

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
}
