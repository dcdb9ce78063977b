/*
 * Checks that the logged-in user may change the values in a submitted configuration form for one
 * property group, which is passed as the first validation hint. The hinted validate looks up the
 * group in the config manager's definition, then runs three checks in a fixed order:
 * authentication with non-empty roles, then an admin or root role, then per-property rules. Each
 * of the first two stages stops the run once any error exists, so later stages can assume a user
 * who has roles. Every error is added through a cast to BindingResult, so callers must pass a
 * BindingResult as the Errors.
 */
package com.dravanix.webui.validation;

import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.model.IRole;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.security.FindLoggedInUser;
import com.dravanix.util.StringUtil;
import com.dravanix.webui.config.form.ConfigForm;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;
import org.springframework.validation.BindingResult;
import org.springframework.validation.Errors;
import org.springframework.validation.FieldError;
import org.springframework.validation.ObjectError;
import org.springframework.validation.SmartValidator;

/**
 * Validator for ensuring users have appropriate permissions to modify configuration values through the {@link ConfigForm}.
 * <p>
 * The validation behavior depends on additional validation hints passed to the {@link #validate(Object, Errors, Object...)}
 * method.
 * <p>
 * The property group name has to be given as the first validation hint; without it the form is rejected.
 */
@Component
@Log4j2
@AllArgsConstructor
public class ConfigFormUserPermissionValidator implements SmartValidator {
    /**
     * Object name used for every error, so all messages attach to the form object named
     * "configForm".
     */
    public static final String CONFIG_FORM = "configForm";
    /**
     * Queried again in each check stage; the stages do not share one fetched user.
     */
    private final FindLoggedInUser findLoggedInUser;
    private final IConfigManager configManager;

    @Override
    public boolean supports(@NotNull Class<?> clazz) {
        // Accepts ConfigForm and any subclass of it.
        return ConfigForm.class.isAssignableFrom(clazz);
    }

    @Override
    public void validate(@NotNull Object target, @NotNull Errors errors) {
        // The two-argument form carries no hints, so the group can never be known here, and this
        // overload always rejects the form with the missing-group code.
        String message = "Configuration group must be specified";
        printValidationError(message);
        ((BindingResult) errors).addError(new ObjectError(CONFIG_FORM, new String[]{"validation.missing.group"}, null, message));
    }

    private static void printValidationError(String message) {
        log.error("Validation error: {}", message);
    }

    @Override
    public void validate(@NotNull Object target,
                         @NotNull Errors errors,
                         Object... validationHints) {

        // Rejects when no hints are given or the first hint is not a String; the pattern binds
        // groupName for the rest of the method. Hints after the first are ignored.
        if (validationHints.length < 1 || !(validationHints[0] instanceof String groupName)) {
            // The group name is required as the first validation hint
            String message = "Configuration group not specified";
            printValidationError(message);
            ((BindingResult) errors).addError(new ObjectError(CONFIG_FORM, new String[]{"validation.missing.group"}, null, message));
            return;
        }

        // The target must be a Map of property key to submitted value; any other object makes this
        // cast throw.
        @SuppressWarnings("unchecked")
        Map<String, Serializable> configFormValues = (Map<String, Serializable>) target;

        // Get config group definition
        IPropertyGroupDefinition configGroup = configManager.getConfigDefinition()
                .getPropertyGroupDefinitionsAsMap()
                .get(groupName);

        // A group name absent from the definition map ends validation with only the invalid-group
        // error.
        if (configGroup == null) {
            String message = "Invalid configuration group specified: %s".formatted(groupName);
            printValidationError(message);
            ((BindingResult) errors).addError(new ObjectError(CONFIG_FORM, new String[]{"validation.invalid.group"}, null, message));
            return;
        }

        // Verify user authentication and roles
        validateUserAuthentication(errors);
        // hasErrors also counts errors already in the holder before this call, so any earlier
        // error stops here too. This check guards validateAdminPermissions, which reads the user
        // and roles without null checks.
        if (errors.hasErrors()) {
            return;
        }

        // Verify user has appropriate administrative access for config modifications
        validateAdminPermissions(errors);
        // Property checks run only for a user holding an admin or root role.
        if (errors.hasErrors()) {
            return;
        }

        // Validate property-specific permissions
        validatePropertyPermissions(configFormValues, configGroup, errors);
    }

    /**
     * Validates that a user is properly authenticated and has appropriate roles.
     *
     * @param errors Validation errors holder
     */
    private void validateUserAuthentication(Errors errors) {
        // A null user and a user with null or empty roles get different codes; only the first
        // returns early, but both leave errors that stop the caller.
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        if (loggedInUser == null) {
            String message = "No logged in user found";
            log.error("Authentication error: {}", message);
            ((BindingResult) errors).addError(new ObjectError(CONFIG_FORM, new String[]{"user.not.authenticated"}, null,
                    message));
            return;
        }

        // Check if user has any roles assigned
        Set<? extends IRole> userRoles = loggedInUser.getRoles();
        if (userRoles == null || userRoles.isEmpty()) {
            String message = "No roles found for logged in user: " + loggedInUser.getUsername();
            // The log line uses the StringUtil identifier, while the message put into the errors
            // includes the raw username.
            log.error("Authentication error: no roles found for user {}",
                    StringUtil.createUserLogIdentifier(loggedInUser));
            ((BindingResult) errors).addError(new ObjectError(CONFIG_FORM, new String[]{"user.no.roles"}, null,
                    message));
        }
    }

    /**
     * Validates that user has administrative privileges for configuration modifications.
     *
     * @param errors Validation errors holder
     */
    private void validateAdminPermissions(Errors errors) {
        // Relies on validateUserAuthentication having passed, so the user and a non-empty role set
        // are present.
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        Set<? extends IRole> userRoles = loggedInUser.getRoles();

        // Check if user has USER_ADMIN or ROOT role
        boolean hasUserAdminRole = userRoles.stream()
                .anyMatch(role -> role.getName().equals("ROLE_USER_ADMIN"));

        // Either role alone is enough; role names must match exactly, case included.
        boolean hasRootRole = userRoles.stream()
                .anyMatch(role -> role.getName().equals("ROLE_ROOT"));

        if (!hasUserAdminRole && !hasRootRole) {
            String message = "User %s must have USER_ADMIN or ROOT role".formatted(loggedInUser.getUsername());
            // Logs the uuid, while the error message shows the username.
            log.error("Permission error: user [{}] must have USER_ADMIN or ROOT role",
                    loggedInUser.getUuid());
            ((BindingResult) errors).addError(new ObjectError(CONFIG_FORM, new String[]{"user.insufficient.permissions"}, null,
                    message));
        }
    }

    /**
     * Used only for read-only rejections; the other per-property errors log through
     * printValidationError or directly.
     */
    private static void printPermissionError(String message) {
        log.error("Permission error: {}", message);
    }

    /**
     * Validates that user has appropriate permissions for each property being modified.
     *
     * @param configFormValues Configuration values being submitted
     * @param configGroup Configuration group definition
     * @param errors Validation errors holder
     */
    private void validatePropertyPermissions(Map<String, Serializable> configFormValues, 
                                           IPropertyGroupDefinition configGroup,
                                           Errors errors) {
        // Submitted keys are looked up only in this group's definitions, so a key from another
        // group counts as not found.
        Map<String, IPropertyDefinition> propertyDefinitions = configGroup.getPropertyDefinitionsAsMap();
        IUser loggedInUser = findLoggedInUser.findLoggedInUser();
        Set<? extends IRole> loggedInUserRoles = loggedInUser.getRoles();

        // Check each property being modified
        for (var configValue : configFormValues.entrySet()) {
            String configKey = configValue.getKey();
            IPropertyDefinition propDef = propertyDefinitions.get(configKey);

            if (propDef == null) {
                String message = "Property definition not found for key: %s".formatted(configKey);
                printValidationError(message);
                ((BindingResult) errors).addError(new FieldError(CONFIG_FORM, configKey, configFormValues.get(configKey),
                        false, new String[]{"property.not.found"}, null, message));
                // An unknown key skips the remaining checks for that key.
                continue;
            }

            // Check if property is read-only
            if (propDef.isReadOnly()) {
                String message = "Property is read-only: %s".formatted(configKey);
                printPermissionError(message);
                ((BindingResult) errors).addError(new FieldError(CONFIG_FORM, configKey, configFormValues.get(configKey),
                        false, new String[]{"property.readonly"}, null, message));
                // Read-only is checked before roles, so even a user holding the writable role is
                // rejected.
                continue;
            }

            // Check if user has required role to edit this property
            boolean hasRequiredRole = loggedInUserRoles.stream()
                    .map(IRole::getName)
                    .anyMatch(roleName -> roleName.equals(propDef.getWritable()));
            if (!hasRequiredRole) {
                String message = "User %s does not have permission to edit property: %s"
                        .formatted(loggedInUser.getUsername(), configKey);
                log.error("Permission error: user [{}] cannot edit property {}",
                        loggedInUser.getUuid(), configKey);
                ((BindingResult) errors).addError(new FieldError(CONFIG_FORM, configKey, configFormValues.get(configKey),
                        false, new String[]{"property.access.denied"}, null, message));
            }
        }
    }
}
