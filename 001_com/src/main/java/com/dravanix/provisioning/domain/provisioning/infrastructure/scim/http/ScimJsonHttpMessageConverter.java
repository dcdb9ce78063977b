/*
 * Reads and writes JSON bodies of the SCIM media type application/scim+json, which SCIM clients
 * send and expect instead of application/json. The web MVC configuration puts it first among the
 * message converters; as it is no JSON converter of the plain kind, the configuration's swap of
 * the JSON converters passes it by. It writes only where its media type is asked for by name, so
 * an answer to a client that accepts anything stays plain JSON.
 */
package com.dravanix.provisioning.domain.provisioning.infrastructure.scim.http;

import org.jspecify.annotations.Nullable;
import org.springframework.core.ResolvableType;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractJacksonHttpMessageConverter;

import tools.jackson.databind.json.JsonMapper;

public class ScimJsonHttpMessageConverter extends AbstractJacksonHttpMessageConverter<JsonMapper> {

    public static final MediaType APPLICATION_SCIM_JSON = new MediaType("application", "scim+json");

    public ScimJsonHttpMessageConverter() {
        super(JsonMapper.builder(), APPLICATION_SCIM_JSON);
    }

    @Override
    public boolean canWrite(ResolvableType targetType, Class<?> valueClass, @Nullable MediaType mediaType) {
        return mediaType != null && super.canWrite(targetType, valueClass, mediaType);
    }
}
