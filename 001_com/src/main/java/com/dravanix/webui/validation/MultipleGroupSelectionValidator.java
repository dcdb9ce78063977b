/*
 * Checks configuration values that select user groups. For each key listed in validateProperties,
 * the submitted value must name existing groups, and it may be empty only when the map's flag for
 * that key is true. A value may be one uuid string or an array of them, and each uuid is looked up
 * through the user group manager. Keys not in the map are ignored, and errors go to the form field
 * values[key].
 */
package com.dravanix.webui.validation;

import com.dravanix.server.manager.usergroup.IUserGroupManager;
import com.dravanix.webui.config.form.ConfigForm;

import java.io.Serializable;
import java.util.Map;

import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

public class MultipleGroupSelectionValidator implements Validator {

    private static final String MUST_NOT_BE_EMPTY_ERROR_CODE = "not.allowed.empty";
    private static final String CONFIG_VALUE_INVALID_ERROR_CODE = "config.value.invalid";
    private final IUserGroupManager userGroupManager;
    /**
     * Maps a config key to check to whether an empty selection is allowed for it.
     */
    private final Map<String, Boolean> validateProperties;

    public MultipleGroupSelectionValidator(IUserGroupManager userGroupManager, Map<String, Boolean> validateProperties) {
        this.userGroupManager = userGroupManager;
        this.validateProperties = validateProperties;
    }

    @Override
    public boolean supports(Class<?> clazz) {
        return clazz == ConfigForm.class;
    }

    @Override
    public void validate(Object target, Errors errors) {
        @SuppressWarnings("unchecked")
        Map<String, Serializable> configValues = (Map<String, Serializable>) target;
        for (var entry : configValues.entrySet()) {
            String configKey = entry.getKey();
            if (validateProperties.containsKey(configKey)) {
                String fieldName = "values[" + configKey + "]";
                Serializable value = entry.getValue();
                // Only keys present in the map reach this unboxing.
                boolean mayBeEmpty = validateProperties.get(configKey);
                String[] groupUuids = new String[0];
                if (value != null) {
                    // accepts either a single group uuid or an array of group uuids
                    if (value.getClass().isAssignableFrom(String[].class)) {
                        groupUuids = (String[]) value;
                    } else if (value.getClass().isAssignableFrom(String.class)) {
                        groupUuids = new String[]{(String) value};
                    } else {
                        // An unsupported type leaves groupUuids empty, so when empty is not
                        // allowed the field also gets the empty error below, two errors for one
                        // field.
                        errors.rejectValue(fieldName, CONFIG_VALUE_INVALID_ERROR_CODE);
                    }
                    // Only the first entry is tested for emptiness: {"", "abc"} counts as empty,
                    // while {"abc", ""} does not.
                    if ((groupUuids.length == 0 || groupUuids[0].isEmpty()) && !mayBeEmpty) {
                        errors.rejectValue(fieldName, MUST_NOT_BE_EMPTY_ERROR_CODE);
                    }
                    // Each uuid that is not found adds its own error, so several unknown uuids
                    // give several identical errors on the field.
                    for (String groupUuid : groupUuids) {
                        if (!(mayBeEmpty && groupUuids.length == 1 && groupUuid.isEmpty())
                                && userGroupManager.findUserGroupByUuid(groupUuid) == null) {
                            errors.rejectValue(fieldName, CONFIG_VALUE_INVALID_ERROR_CODE);
                        }
                    }
                } else if (!mayBeEmpty) {
                    // A null value is treated as empty; it is rejected only when empty is not
                    // allowed, and no group lookup happens.
                    errors.rejectValue(fieldName, MUST_NOT_BE_EMPTY_ERROR_CODE);
                }
            }
        }
    }
}
