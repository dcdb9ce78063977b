/*
 * Writes org.json objects that REST answers carry (the licence update's error body) as the JSON
 * they hold; Jackson would otherwise write the object's bean properties.
 */
package com.dravanix.server.spring;

import org.json.JSONObject;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import tools.jackson.core.JsonGenerator;
import tools.jackson.databind.SerializationContext;
import tools.jackson.databind.ValueSerializer;
import tools.jackson.databind.module.SimpleModule;

@Configuration(proxyBeanMethods = false)
public class JsonOrgConfiguration {

    @Bean
    SimpleModule jsonOrgModule() {
        return new SimpleModule("json-org").addSerializer(JSONObject.class, new ValueSerializer<>() {
            @Override
            public void serialize(JSONObject value, JsonGenerator generator, SerializationContext context) {
                generator.writePOJO(value.toMap());
            }
        });
    }
}
