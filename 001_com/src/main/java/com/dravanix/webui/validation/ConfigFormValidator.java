/*
 * Validates configuration form values against the parsed configuration definition. Each String
 * value is converted to its typed form by the definition and then validated. A ConfigException
 * from either step becomes a field error on values[key], using the exception message as both the
 * code and the default message, together with its arguments. Non-String values are not checked.
 */
package com.dravanix.webui.validation;

import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.model.IConfigDefinition;
import com.dravanix.config.resource.IConfigDefinitionResource;
import com.dravanix.webui.config.form.ConfigForm;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
@AllArgsConstructor
public class ConfigFormValidator implements Validator {

    private final IConfigDefinitionResource configDefinitionResource;

    @Override
    public boolean supports(Class<?> clazz) {
        // Exact class match only, so a subclass of ConfigForm is not supported.
        return clazz == ConfigForm.class;
    }

    @Override
    public void validate(Object target, Errors errors) {
        @SuppressWarnings("unchecked")
        Map<String, Serializable> configValues = (Map<String, Serializable>) target;
        // Parsed again on every call.
        IConfigDefinition configDefinition = configDefinitionResource.parse(true);
        for (Map.Entry<String, Serializable> configValue : configValues.entrySet()) {
            String configKey = configValue.getKey();
            Serializable value = configValue.getValue();
            if (value instanceof String stringValue) {
                try {
                    configDefinition.validate(configKey, configDefinition.convertFromString(configKey, stringValue));
                } catch (ConfigException e) {
                    errors.rejectValue("values[" + configKey + "]", e.getMessage(), e.getArguments(), e.getMessage());
                }
            }
        }
    }
}
