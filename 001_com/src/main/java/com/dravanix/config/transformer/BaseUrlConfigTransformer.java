/*
 * Normalises the server's base URL (dravanix.base.url) before it is stored: surrounding blanks and
 * trailing slashes are removed, because callers append paths such as "/webui/static/" to it.
 * Example: " https://example.org/ " is stored as "https://example.org".
 */
package com.dravanix.config.transformer;

import com.dravanix.config.model.IPropertyDefinition;

import java.io.Serializable;

import org.apache.commons.lang3.StringUtils;

public class BaseUrlConfigTransformer implements IConfigTransformer {

    public static final String BASE_URL_KEY = "dravanix.base.url";

    @Override
    public Serializable transform(IPropertyDefinition definition, Serializable value) {
        if (!BASE_URL_KEY.equals(definition.getName()) || !(value instanceof String url)) {
            return value;
        }
        return StringUtils.stripEnd(url.trim(), "/");
    }
}
