/*
 * Validates a user group edit: description and name lengths, name uniqueness, and the delivery
 * cleanup expiration settings taken from the accompanying properties map. validate casts its
 * target to the nested UserGroupValidationDTO, which pairs the group with those properties, checks
 * the group fields, then always runs the cleanup checks. The cleanup checks read String
 * properties, treat an empty max as unbounded (-1) and an empty min as 0, and check the min
 * against the max and an optional default against both.
 */
package com.dravanix.webui.validation;

import com.dravanix.dto.UserGroupDTO;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.service.UserGroupService;

import java.io.Serializable;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.validation.Errors;
import org.springframework.validation.Validator;

@Component
@AllArgsConstructor
public class UserGroupValidator implements Validator {
    /**
     * Field path used for every name error, binding it to the nested name of the validated object.
     */
    static final String USERGROUP_NAME_PROPERTY = "userGroup.name";

    private static final int MAX_DESCRIPTION_LENGTH = 255;
    private static final int MAX_NAME_LENGTH = 100;

    private final UserGroupService userGroupService;

    @Override
    public boolean supports(Class<?> clazz) {
        // getUserClass unwraps a CGLIB proxy subclass to its user class, so a proxied
        // UserGroupValidationDTO still matches; other subclasses do not.
        return ClassUtils.getUserClass(clazz).equals(UserGroupValidationDTO.class);
    }

    @Override
    public void validate(Object target, Errors errors) {
        UserGroupValidationDTO userGroupValidationBean = (UserGroupValidationDTO) target;
        IUserGroup userGroup = userGroupValidationBean.getUserGroup();
        String description = userGroup.getDescription();
        String name = userGroup.getName();
        String uuid = userGroup.getUuid(); // uuid will be empty or null if userGroup is new
        // StringUtils.length counts null as 0, so a missing description passes.
        if (StringUtils.length(description) > MAX_DESCRIPTION_LENGTH) {
            errors.rejectValue("userGroup.description", "too.long");
        }
        // The name checks are exclusive: a blank name, or one over 100 characters, skips the
        // uniqueness query.
        if (StringUtils.isBlank(name)) {
            errors.rejectValue(USERGROUP_NAME_PROPERTY, "name.empty");
        } else if (name.length() > MAX_NAME_LENGTH) {
            errors.rejectValue(USERGROUP_NAME_PROPERTY, "too.long");
        } else if (StringUtils.isBlank(uuid)) {
            // With no uuid, the name is checked on its own; with a uuid, the existing group's uuid
            // is passed along with the name to the two-argument check.
            if (!userGroupService.isNameUnique(name)) {
                // uuid is not set, so this is a new userGroup
                errors.rejectValue(USERGROUP_NAME_PROPERTY, "notUnique.userGroup");
            }
        } else {
            // uuid is set, so this is an existing userGroup
            if (!userGroupService.isNameUnique(uuid, name)) {
                errors.rejectValue(USERGROUP_NAME_PROPERTY, "notUnique.userGroup");
            }
        }
        // Runs regardless of any name or description errors.
        validateDeliveryCleanup(errors, userGroupValidationBean);
    }

    private static String propertyField(String configKey) {
        // Builds the binding path for one entry of the properties map, e.g.
        // "properties[dravanix.delivery.cleanup.expiration.min]".
        return "properties[" + configKey + "]";
    }

    private void validateDeliveryCleanup(Errors errors, UserGroupValidationDTO userGroupValidationBean) {
        // BooleanUtils.toBoolean treats null and unrecognised strings as false, so a missing flag
        // disables all cleanup checks. The cast requires the property to be a String or null.
        boolean cleanupEnabled = BooleanUtils.toBoolean((String) userGroupValidationBean.getProperties().get("dravanix.delivery.cleanup.enabled"));
        if (cleanupEnabled) {
            String expirationMaxString = (String) userGroupValidationBean.getProperties().get("dravanix.delivery.cleanup.expiration.max");
            // -1 means no upper bound, and it is skipped in both comparisons that use the max.
            int expirationMax = -1;
            if (StringUtils.isNotEmpty(expirationMaxString)) {
                // A non-numeric value makes parseInt throw a NumberFormatException out of validate
                // instead of adding an error.
                expirationMax = Integer.parseInt(expirationMaxString);
            }
            String expirationMinString = (String) userGroupValidationBean.getProperties().get("dravanix.delivery.cleanup.expiration.min");
            int expirationMin = 0;
            if (StringUtils.isNotEmpty(expirationMinString)) {
                expirationMin = Integer.parseInt(expirationMinString);
            }
            // Example: min 10 with max 5 rejects the min field; an empty max (-1) passes with any
            // min.
            if (expirationMax != -1 && expirationMax < expirationMin) {
                errors.rejectValue(propertyField("dravanix.delivery.cleanup.expiration.min"), "userGroup.smallerThan");
            }

            // Receives the defaulted bounds, so an empty min is checked as 0.
            validateExpirationDefault(errors, userGroupValidationBean, expirationMin, expirationMax);
        }
    }

    private void validateExpirationDefault(Errors errors, UserGroupValidationDTO userGroupValidationBean, int expirationMin, int expirationMax) {
        boolean expirationDefaultEnabled = BooleanUtils.toBoolean((String) userGroupValidationBean.getProperties().get("dravanix.delivery.cleanup.expiration.default.enabled"));
        if (!expirationDefaultEnabled) {
            // nothing to validate
            return;
        }
        boolean expirationCustomEnabled = BooleanUtils.toBoolean((String) userGroupValidationBean.getProperties().get("dravanix.delivery.cleanup.expiration.custom.enabled"));
        // A default expiration is only allowed together with custom expiration; without it, the
        // default value itself is not checked.
        if (!expirationCustomEnabled) {
            errors.rejectValue(propertyField("dravanix.delivery.cleanup.expiration.default.enabled"), "userGroup.defaultRequiresCustom");
            return;
        }
        String expirationDefaultString = (String) userGroupValidationBean.getProperties().get("dravanix.delivery.cleanup.expiration.default");
        if (StringUtils.isEmpty(expirationDefaultString)) {
            // no default value to check
            return;
        }
        // Example: with min 10 and max 30, a default of 5 or 40 is rejected while 10 and 30 pass,
        // since both bounds are inclusive; with max -1, only the lower bound applies.
        int expirationDefault = Integer.parseInt(expirationDefaultString);
        if (expirationDefault < expirationMin || (expirationMax != -1 && expirationDefault > expirationMax)) {
            // expirationDefault is outside of the expiration min and max range
            errors.rejectValue(propertyField("dravanix.delivery.cleanup.expiration.default"), "userGroup.defaultOutOfBounds");
        }
    }

    /**
     * Carries a user group together with its configuration properties for validation.
     */
    @AllArgsConstructor
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    public static class UserGroupValidationDTO {
        /**
         * Keyed by config property name; the cleanup settings are read from it as Strings.
         */
        private Map<String, Serializable> properties;
        private IUserGroup userGroup;
    }
}
