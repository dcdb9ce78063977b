/*
 * Backs the global system-settings form. It decides which config groups a user may open, and
 * builds a ConfigForm holding writable values, read-only values and masked passwords. On submit it
 * turns uploads into file contents, drops values that may not change, validates and saves. All
 * config state lives in IConfigManager and the injected collaborators; the service itself only
 * holds constants. Uploads must pass through replaceMultipartByFileContent before validate,
 * because the image check there only inspects FileContent values.
 */
package com.dravanix.webui.config.form;

import com.dravanix.config.authority.IAuthorityProvider;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.config.type.FileConfigType;
import com.dravanix.config.type.PasswordConfigType;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipClient;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipDeviceId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipSessionId;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.PipUser;
import com.dravanix.productimprovementprogram.domain.productimprovementprogram.application.StartPageConfiguredPipEvent;
import com.dravanix.server.authentication.IAuthenticationRetriever;
import com.dravanix.server.security.AuthenticationHelper;
import com.dravanix.webui.config.provider.ListItemProviderRegistry;
import com.dravanix.webui.filter.ConfigResourceResponseWriter;
import com.dravanix.webui.util.WebuiTools;
import com.dravanix.webui.validation.ConfigFormUserPermissionValidator;
import com.dravanix.webui.validation.ConfigFormValidator;
import com.dravanix.webui.validation.MultipleGroupSelectionValidator;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.context.MessageSource;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.validation.Errors;
import org.springframework.web.multipart.MultipartFile;

@Log4j2
@Service
@RequiredArgsConstructor
public class ConfigFormService {

    /**
     * Placeholder shown instead of a stored password; when it comes back unchanged,
     * filterSubmittedValues swaps the stored value back in so the placeholder is never saved.
     */
    public static final String PASSWORD_OBFUSCATION = "********";

    /**
     * Per-upload size above which a warning is logged, since large uploads may lead to performance issues.
     */
    private static final long LARGE_FILE_CONFIG_VALUE_BYTES = 3L * 1024 * 1024;

    /**
     * Upload properties that validate rejects unless the file carries an image content type.
     */
    private static final List<String> IMAGE_KEYS = List.of(
        "dravanix.layout.logos.companyLogo",
        "dravanix.layout.logos.favLogo",
        "dravanix.layout.submitbox.background"
    );

    private final IConfigManager configManager;
    private final MessageSource messageSource;
    private final IAuthorityProvider authorityProvider;
    private final IAuthenticationRetriever authenticationRetriever;
    private final ConfigFormUserPermissionValidator configFormUserPermissionValidator;
    private final ConfigFormValidator configFormValidator;
    private final MultipleGroupSelectionValidator multipleGroupSelectionValidator;
    private final ListItemProviderRegistry listItemProviderRegistry;
    private final PipClient pipClient;

    public Collection<IPropertyGroupDefinition> findEditableGroups(Locale locale) {
        // Sorted by the localized group label, and the LinkedHashSet keeps that order for the UI;
        // equal groups from the manager collapse into one entry.
        return configManager.findWritablePropertyDefinitionsForAuthorities().stream()
                .filter(this::isShownInSystemSettings)
                .sorted(Comparator.comparing(it -> messageSource.getMessage(it.getName(), null, locale)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private boolean isShownInSystemSettings(IPropertyGroupDefinition group) {
        // A group is listed only when all four checks pass; the && chain stops at the first
        // failing check.
        return requiredLicenseExisting(group) &&
                groupAndAtLeastOnePropertyNotHidden(group) &&
                groupDoesNotOnlyContainUserGroupProperties(group) &&
                conditionIsFulfilled(group);
    }

    private static boolean requiredLicenseExisting(IPropertyGroupDefinition group) {
        // Groups without a licence requirement always pass; the others need the module licence
        // looked up under the group's own name.
        return !group.isRequiresLicense() ||
                WebuiTools.isModuleLicensed(group.getName());
    }

    private static boolean groupAndAtLeastOnePropertyNotHidden(IPropertyGroupDefinition group) {
        return !group.isHidden() &&
                group.getPropertyDefinitions().stream().anyMatch(propertyDefinition -> !propertyDefinition.isHidden());
    }

    private static boolean groupDoesNotOnlyContainUserGroupProperties(IPropertyGroupDefinition group) {
        // allMatch is true on an empty stream, so a group with no properties also fails this
        // check.
        return !group.getPropertyDefinitions().stream()
                .allMatch(propertyDefinition -> propertyDefinition.getScope().equals("group"));
    }

    private boolean conditionIsFulfilled(IPropertyGroupDefinition group) {
        // The group is enabled when none of its conditionalOn conditions is disabled and none of
        // its conditionalOnNot conditions is enabled.
        var groupIsEnabled = !configManager.isAnyConditionDisabled(group.getConditionalOn()) &&
                !configManager.isAnyConditionEnabled(group.getConditionalOnNot());

        // At least one property must also have no disabled conditionalOn condition, or the group
        // would render empty.
        var anyPropertyIsEnabled = group.getPropertyDefinitions().stream()
                .anyMatch(it -> !configManager.isAnyConditionDisabled(it.getConditionalOn()));

        return groupIsEnabled && anyPropertyIsEnabled;
    }

    /**
     * Returns empty for an unknown group name and when the user has no write access to the group.
     */
    public Optional<ConfigForm> loadGroupForm(String groupName) {
        var group = configManager.getConfigDefinition().getPropertyGroupDefinitionsAsMap().get(groupName);
        if (group == null) {
            return Optional.empty();
        }

        var values = configManager.findGlobalValuesByGroupAndAuthoritiesAsMapWithExplicitCasts(groupName);
        // A null map from the manager means no write permission, which is distinct from an empty
        // map.
        if (values == null) {
            log.warn("User [{}] tried to edit config group '{}' without write permission", currentUserUuid(), groupName);
            return Optional.empty();
        }

        // Edits go into a copy, so the map returned by the config manager is left untouched.
        var valuesForForm = new LinkedHashMap<>(values);
        var readOnlyProperties = new LinkedHashSet<String>();
        for (var property : readOnlyPropertiesOf(group, values.keySet())) {
            readOnlyProperties.add(property.getName());
            valuesForForm.put(property.getName(), displayValueOf(property));
        }
        // Masking runs after the read-only values are added, so read-only passwords are masked as
        // well.
        maskStoredPasswords(group, valuesForForm);

        // Only properties that ended up with a value, writable or read-only, are laid out;
        // properties the user may not see stay out of the UI groups.
        var formProperties = group.getPropertyDefinitions().stream()
                .filter(p -> valuesForForm.containsKey(p.getName()))
                .toList();

        var form = new ConfigForm();
        form.setGroupDef(group);
        form.setValues(valuesForForm);
        form.setReadOnlyProperties(readOnlyProperties);
        form.setUiGroups(uiGroupsOf(formProperties));

        return Optional.of(form);
    }

    /**
     * Only non-empty String values are replaced, so an unset password still shows as an empty
     * field rather than as the placeholder.
     */
    private static void maskStoredPasswords(IPropertyGroupDefinition group, Map<String, Serializable> valuesForForm) {
        group.getPropertyDefinitions().stream()
                .filter(p -> p.getConfigType() instanceof PasswordConfigType)
                .map(IPropertyDefinition::getName)
                .filter(name -> valuesForForm.get(name) instanceof String stored && !stored.isEmpty())
                .forEach(name -> valuesForForm.put(name, PASSWORD_OBFUSCATION));
    }

    /**
     * Global-scoped properties the current user can see (via their {@code read} authority) but not edit
     * (because they lack {@code write}). These get rendered as read-only fields instead of being hidden.
     */
    private List<IPropertyDefinition> readOnlyPropertiesOf(IPropertyGroupDefinition group, Set<String> writableNames) {
        // A property qualifies when its "read" attribute names an authority the user holds; a
        // property without that attribute is never shown read-only.
        var userAuthorities = authorityProvider.findAuthorities();
        return group.getPropertyDefinitions().stream()
                .filter(p -> "global".equals(p.getScope()))
                .filter(p -> !writableNames.contains(p.getName()))
                .filter(p -> {
                    var readAuthority = (String) p.getAttributes().get("read");
                    return readAuthority != null && userAuthorities.contains(readAuthority);
                })
                .toList();
    }

    private Serializable displayValueOf(IPropertyDefinition property) {
        var value = configManager.findValue(property.getName());
        // Some config types ask for explicit string conversion for display; other types pass the
        // raw stored value through.
        return property.getConfigType().isConvertedExplicitlyToString()
                ? property.getConfigType().convertToString(value, property)
                : value;
    }

    /**
     * Maps each UI group name to the names of its visible properties. The "default" group comes
     * first, then the others alphabetically; within a group the stable sort keeps definition
     * order. Example: groups b, default, a become default, a, b.
     */
    Map<String, List<String>> uiGroupsOf(List<IPropertyDefinition> properties) {
        // putting the default group first makes it first in UI
        Comparator<IPropertyDefinition> comparatorBooleanDefaultUngrouped = Comparator.comparing(it -> !"default".equals(it.getUiGroup()));

        // Hidden properties are filtered out after sorting, so a UI group whose properties are all
        // hidden gets no entry at all.
        return properties.stream()
                .sorted(comparatorBooleanDefaultUngrouped.thenComparing(IPropertyDefinition::getUiGroup))
                .filter(p -> !p.isHidden())
                .collect(Collectors.groupingBy(
                        IPropertyDefinition::getUiGroup,
                        LinkedHashMap::new,
                        Collectors.mapping(IPropertyDefinition::getName, Collectors.toList())
                ));
    }

    /**
     * Converts uploaded files into {@link FileConfigType.FileContent} values and drops uploads
     * that were submitted without a file, so an empty upload cannot overwrite a stored value.
     */
    public void replaceMultipartByFileContent(Map<String, Serializable> values) throws IOException {
        // An explicit iterator is used so entries can be removed while looping without a
        // ConcurrentModificationException; the map passed in must be mutable.
        var iter = values.entrySet().iterator();
        while (iter.hasNext()) {
            var entry = iter.next();
            if (entry.getValue() instanceof MultipartFile multipartFile) {
                if (multipartFile.isEmpty()) {
                    // on submit without file, prevent overwriting value by no value
                    iter.remove();
                    log.debug("Uploaded file '{}' was empty.", multipartFile.getName());
                } else {
                    entry.setValue(toFileContent(entry.getKey(), multipartFile));
                }
            }
        }
    }

    /** Wraps a multipart upload in a {@link FileConfigType.FileContent}, logging oversized uploads. */
    public FileConfigType.FileContent toFileContent(String key, MultipartFile multipartFile) throws IOException {
        var bytes = multipartFile.getBytes();
        // The check is strictly greater than 3 * 1024 * 1024 = 3,145,728 bytes. A 4,194,304-byte
        // upload logs "4.0" MB; Locale.ROOT keeps the decimal point a dot whatever the server
        // locale is.
        if (bytes.length > LARGE_FILE_CONFIG_VALUE_BYTES) {
            log.warn(
                    "Uploaded file for config property '{}' is {} MB ({}), larger than three megabytes. "
                            + "This may lead to performance issues.",
                    key,
                    String.format(Locale.ROOT, "%.1f", bytes.length / (1024.0 * 1024.0)),
                    multipartFile.getContentType());
        }
        return new FileConfigType.FileContent(bytes, multipartFile.getOriginalFilename(), multipartFile.getContentType());
    }

    /**
     * Keeps only submitted values that are neither read-only nor hidden, in submission order.
     * Every submitted key is looked up in the group's property map, so keys must belong to this
     * group.
     */
    public Map<String, Serializable> filterSubmittedValues(Map<String, Serializable> allSubmittedValues, IPropertyGroupDefinition group) {
        var propertiesByName = group.getPropertyDefinitionsAsMap();
        var filteredValues = new LinkedHashMap<String, Serializable>();
        allSubmittedValues.entrySet().stream()
                .filter(entry -> !propertiesByName.get(entry.getKey()).isReadOnly())
                .filter(entry -> !propertiesByName.get(entry.getKey()).isHidden())
                .forEach(submittedEntry -> {
                    // A password field that comes back as the placeholder was not edited, so the
                    // currently stored string is written back instead.
                    var unchangedPassword = propertiesByName.get(submittedEntry.getKey()).getConfigType() instanceof PasswordConfigType
                            && PASSWORD_OBFUSCATION.equals(submittedEntry.getValue());
                    filteredValues.put(submittedEntry.getKey(), unchangedPassword
                            ? configManager.findValueString(submittedEntry.getKey())
                            : submittedEntry.getValue());
                });
        return filteredValues;
    }

    /**
     * All three validators run before the start-page and image checks, and each adds to the same
     * Errors, so one submit can report several problems.
     */
    public void validate(Map<String, Serializable> submittedValues, String groupName, Errors errors) {
        configFormUserPermissionValidator.validate(submittedValues, errors, groupName);
        configFormValidator.validate(submittedValues, errors);
        multipleGroupSelectionValidator.validate(submittedValues, errors);

        var startPage = submittedValues.get("dravanix.layout.startPage");
        // The start page must be one of the keys the registered list-item provider offers for that
        // property; a missing value is not checked.
        if (startPage != null && !allowedStartPages().contains(startPage)) {
            errors.rejectValue("values[dravanix.layout.startPage]", "invalid");
        }

        // Errors use the values[key] path so they bind to the matching form field; upload keys
        // dropped as empty earlier are not checked.
        IMAGE_KEYS.stream()
                .filter(key -> submittedValues.get(key) instanceof FileConfigType.FileContent fileContent
                        && !ConfigResourceResponseWriter.isImageContentType(fileContent.getContentType()))
                .forEach(key -> errors.rejectValue("values[" + key + "]", "config.value.image.invalid"));
    }

    private Set<String> allowedStartPages() {
        return listItemProviderRegistry.getMappings().get("dravanix.layout.startPage")
                .getItems().keySet();
    }

    /**
     * Saves the submitted values and tracks a changed start page; returns whether a restart is required.
     */
    public boolean save(Map<String, Serializable> values, String groupName, HttpServletRequest request) {
        // The previous start page is read before saving, because afterwards the stored value
        // already equals the new one and no change could be detected.
        var previousStartPage = configManager.findValueString("dravanix.layout.startPage");
        var restartRequired = configManager.saveValues(values);
        log.info("User [{}] changed #{} global config setting(s) in group '{}': {}",
                currentUserUuid(), values.size(), groupName, values.keySet());
        var newStartPage = (String) values.get("dravanix.layout.startPage");
        // The event is tracked only when a start page was submitted and differs from the one
        // stored before.
        if (newStartPage != null && !newStartPage.equals(previousStartPage)) {
            trackStartPageConfigured(newStartPage, request);
        }
        if (restartRequired) {
            log.info("Restart is required after changing of config values");
        }
        return restartRequired;
    }

    private void trackStartPageConfigured(String startPage, HttpServletRequest request) {
        var user = AuthenticationHelper.getUserFromAuthentication(SecurityContextHolder.getContext().getAuthentication());
        // No event is sent when no user can be resolved from the current authentication.
        if (user != null) {
            pipClient.trackUserAndEvent(
                    PipUser.from(user, configManager),
                    new StartPageConfiguredPipEvent(startPage),
                    PipSessionId.fromRequestOrDefault(request),
                    PipDeviceId.fromRequestOrDefault(request));
        }
    }

    private String currentUserUuid() {
        // The "unknown" fallback keeps the audit log lines printable when no authenticated user
        // UUID is available.
        return authenticationRetriever.retrieveAuthenticatedUserUuid().orElse("unknown");
    }

}
