/*
 * The config manager. It reads the config definition once on initialize and keeps the value in
 * effect for every defined key in memory: an override from the shadow resources, else the stored
 * global value, else the definition's default. A group- or user-scoped key is answered with the
 * logged-in user's value, as findValueOnPropertyHolder gives it. Saving converts, transforms and validates the
 * values, lets the listeners refuse or react, stores them and reloads the saved keys.
 */
package com.dravanix.config.manager;

import com.dravanix.config.authority.IAuthorityProvider;
import com.dravanix.config.dao.IPropertyProviderDAO;
import com.dravanix.config.listener.IConfigListener;
import com.dravanix.config.model.Configs;
import com.dravanix.config.model.IConfigDefinition;
import com.dravanix.config.model.IConfigManagerAware;
import com.dravanix.config.model.IPropertyChange;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.config.model.PropertyChange;
import com.dravanix.config.resolver.ReleaseFlagResolver;
import com.dravanix.config.resource.IConfigDefinitionResource;
import com.dravanix.config.resource.IShadowResource;
import com.dravanix.config.transformer.IConfigTransformer;
import com.dravanix.model.IPropertyProvider;
import com.dravanix.model.IUser;
import com.dravanix.model.IUserGroup;
import com.dravanix.server.authentication.ILoggedInUserRetriever;
import com.dravanix.server.model.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Lombok generates a setter for every field but configDefinition; the empty defaults let optional
 * sets and lists stay unset, and initialize must run once the setters are applied, before any
 * lookup.
 */
@Log4j2
@Setter
public class ConfigManagerImpl implements IConfigManager {

    /**
     * A property of any other scope is answered per user: the user's own value, then the groups'
     * values, then the global value in effect.
     */
    private static final String SCOPE_GLOBAL = "global";

    /**
     * Keys whose values are not sensitive: they may be published to the pages and logged.
     */
    private Set<String> insensitiveValueList = Set.of();

    private Set<String> jspRelevantValuesSet = Set.of();

    private IConfigDefinitionResource configDefinitionResource;

    /**
     * The value in effect for each defined key, possibly null; initialize clears and refills it,
     * and reload replaces single keys after a save.
     */
    private Configs configs;

    private IPropertyProviderDAO propertyProviderDAO;

    /**
     * Asked in list order; the first resource with a non-null value for a key overrides the stored
     * value.
     */
    private List<IShadowResource> shadowResources = List.of();

    private IAuthorityProvider authorityProvider;

    private List<IConfigListener> configListeners = List.of();

    /**
     * Applied in list order while saving, each one receiving the value the previous one returned.
     */
    private List<IConfigTransformer> configTransformers = List.of();

    private ReleaseFlagResolver releaseFlags;

    private ILoggedInUserRetriever loggedInUserRetriever;

    /**
     * Only initialize assigns it; volatile makes the new definition visible to threads that look
     * values up.
     */
    @Setter(lombok.AccessLevel.NONE)
    private volatile IConfigDefinition configDefinition;

    /**
     * Reads the definition and the stored values, and hands itself to the listeners that ask for
     * the manager. Runs once all setters are applied.
     */
    public void initialize() {
        // The definition comes first, as the loop below fills configs for its keys only; stored
        // values of keys it no longer defines are loaded but never put into configs.
        configDefinition = configDefinitionResource.parse(false);
        var storedValues = propertyProviderDAO.findGlobalValues();
        configs.clear();
        int overridden = 0;
        for (var definition : configDefinition.getPropertyDefinitionsAsMap().values()) {
            String key = definition.getName();
            String shadowValue = findShadowValue(key);
            if (shadowValue != null) {
                overridden++;
            }
            // Whether the key is stored is passed apart from the value, so a stored null stays
            // null instead of becoming the default.
            configs.put(key, valueInEffect(definition, shadowValue, storedValues.containsKey(key), storedValues.get(key)));
        }
        // Listeners asking for the manager receive it here, after configs is filled.
        configListeners.stream()
                .filter(IConfigManagerAware.class::isInstance)
                .map(IConfigManagerAware.class::cast)
                .forEach(listener -> listener.setConfigManager(this));
        log.info("Config manager serves {} properties: {} stored values, {} overridden by settings files",
                 configDefinition.getPropertyDefinitionsAsMap().size(), storedValues.size(), overridden);
    }

    @Override
    public Serializable findValue(String key) {
        // The user is only loaded through the supplier, and only for a key that is not global.
        return findValue(key, this::findLoggedInUser);
    }

    private Serializable findValue(String key, Supplier<IUser> loggedInUser) {
        // An unknown or null key answers null here instead of throwing, unlike
        // loadPropertyDefinition.
        if (!containsProperty(key)) {
            log.debug("Config key {} is not defined", key);
            return null;
        }
        var definition = configDefinition.getPropertyDefinitionsAsMap().get(key);
        return SCOPE_GLOBAL.equals(definition.getScope()) ? configs.get(key) : valueForUser(definition, loggedInUser.get());
    }

    /**
     * The user of the current security context. Where there is none (startup, jobs, the login
     * itself), nothing is loaded and the global value answers.
     */
    private IUser findLoggedInUser() {
        if (SecurityContextHolder.getContext().getAuthentication() == null) {
            return null;
        }
        // An empty Optional becomes null, which valueForUser answers with the global value.
        return loggedInUserRetriever.retrieveLoggedInUser().orElse(null);
    }

    @Override
    public String findValueString(String key) {
        // Text values come back as they are; any other value is turned into text by its property's
        // type.
        return asString(key, findValue(key));
    }

    @Override
    public Boolean findValueBoolean(String key) {
        Serializable value = findValue(key);
        if (value instanceof Boolean b) {
            return b;
        }
        // Text counts only if it reads true or false, trimmed and in any case: " TRUE " gives
        // true, "yes" gives null.
        if (value instanceof String text && ("true".equalsIgnoreCase(text.trim()) || "false".equalsIgnoreCase(text.trim()))) {
            return Boolean.valueOf(text.trim());
        }
        return null;
    }

    @Override
    public boolean findValueBooleanPrimitive(String key) {
        return Boolean.TRUE.equals(findValueBoolean(key));
    }

    @Override
    public Integer findValueInteger(String key) {
        Long value = findValueLong(key);
        // Out-of-range values answer null instead of wrapping: 3000000000 fits a long but not an
        // int, so it gives null.
        if (value == null || value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            return null;
        }
        return value.intValue();
    }

    @Override
    public Long findValueLong(String key) {
        Serializable value = findValue(key);
        // Only integral types are widened; a Double or any other type answers null rather than
        // being rounded.
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof String text) {
            try {
                // The text is trimmed first: " 12 " gives 12, while "1.5" or "12k" gives null.
                return Long.valueOf(text.trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public String[] findValueStringArray(String key) {
        Serializable value = findValue(key);
        if (value instanceof String[] items) {
            // A copy, so callers cannot change the value held in memory.
            return items.clone();
        }
        if (value instanceof String text) {
            // Text is split at commas and trimmed, empty items dropped: "a, b,,c" gives [a, b, c],
            // and blank text gives an empty array.
            return Arrays.stream(text.split(",")).map(String::trim).filter(item -> !item.isEmpty()).toArray(String[]::new);
        }
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T findValueOnPropertyProvider(String key, IPropertyProvider propertyProvider) {
        var definition = configDefinition.getPropertyDefinitionsAsMap().get(key);
        if (definition == null) {
            return null;
        }
        // A provider's own value is used only for a non-global key; otherwise, or when it has
        // none, the global value in effect answers, and no groups are asked, unlike valueForUser.
        if (propertyProvider != null && !SCOPE_GLOBAL.equals(definition.getScope())) {
            Serializable ownValue = propertyProvider.getProperty(key);
            if (ownValue != null) {
                return (T) ownValue;
            }
        }
        // The cast is unchecked: a T that does not match the held value fails with
        // ClassCastException in the caller.
        return (T) configs.get(key);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Serializable> T findValueOnPropertyHolder(String key, IUser user) {
        var definition = configDefinition.getPropertyDefinitionsAsMap().get(key);
        if (definition == null) {
            return null;
        }
        return (T) valueForUser(definition, user);
    }

    @Override
    public Map<String, Serializable> combineGroupConfigurations(IUser user) {
        var combined = new LinkedHashMap<String, Serializable>();
        for (var definition : configDefinition.getPropertyDefinitionsAsMap().values()) {
            if (!SCOPE_GLOBAL.equals(definition.getScope())) {
                Serializable value = valueForUser(definition, user);
                combined.put(definition.getName(), value);
                // The settings behind getValue exist only on the user entity.
                if (user instanceof User entity) {
                    entity.put(definition.getName(), value);
                }
            }
        }
        return combined;
    }

    @Override
    public IConfigDefinition getConfigDefinition() {
        return configDefinition;
    }

    @Override
    public boolean containsProperty(String key) {
        return key != null && configDefinition.getPropertyDefinitionsAsMap().containsKey(key);
    }

    @Override
    public IPropertyDefinition loadPropertyDefinition(String key) {
        var definition = configDefinition.getPropertyDefinitionsAsMap().get(key);
        if (definition == null) {
            // The key is both the failing key and the message argument, so the message can name
            // it.
            throw new ConfigException(ConfigException.KEY_UNKNOWN, key, key);
        }
        return definition;
    }

    @Override
    public boolean isAnyConditionDisabled(Collection<String> conditionKeys) {
        // True when at least one key is off; null or an empty collection gives false, and
        // isAnyConditionEnabled below answers the same way for keys that are on.
        return conditionKeys != null && conditionKeys.stream().anyMatch(key -> !isConditionEnabled(key));
    }

    @Override
    public boolean isAnyConditionEnabled(Collection<String> conditionKeys) {
        return conditionKeys != null && conditionKeys.stream().anyMatch(this::isConditionEnabled);
    }

    @Override
    public Collection<IPropertyGroupDefinition> findWritablePropertyDefinitionsForAuthorities() {
        // A group is listed when at least one of its properties names one of the user's
        // authorities as writable; groups without such a property are left out.
        Set<String> authorities = authorityProvider.findAuthorities();
        return configDefinition.getPropertyGroupDefinitionsAsMap().values().stream()
                .filter(group -> group.getPropertyDefinitions().stream().anyMatch(p -> authorities.contains(p.getWritable())))
                .toList();
    }

    @Override
    public Map<String, Serializable> findGlobalValuesByGroupAndAuthoritiesAsMapWithExplicitCasts(String groupName) {
        var group = configDefinition.getPropertyGroupDefinitionsAsMap().get(groupName);
        // Null both for an unknown group and, below, for one with no property the user may write;
        // a group whose writable properties are all user-scoped gives an empty map instead.
        if (group == null) {
            return null;
        }
        Set<String> authorities = authorityProvider.findAuthorities();
        var writable = group.getPropertyDefinitions().stream()
                .filter(p -> authorities.contains(p.getWritable()))
                .toList();
        if (writable.isEmpty()) {
            return null;
        }
        var values = new LinkedHashMap<String, Serializable>();
        for (var definition : writable) {
            if (SCOPE_GLOBAL.equals(definition.getScope())) {
                Serializable value = configs.get(definition.getName());
                // Values come from configs, so a settings-file override is what is shown; types
                // that convert explicitly are handed out as text.
                values.put(definition.getName(), definition.getConfigType().isConvertedExplicitlyToString()
                        ? definition.getConfigType().convertToString(value, definition)
                        : value);
            }
        }
        return values;
    }

    @Override
    public Map<String, Serializable> findAllJspRelevantValues() {
        var values = new HashMap<String, Serializable>();
        // The logged-in user is loaded once for all the keys.
        IUser user = findLoggedInUser();
        for (String key : jspRelevantValuesSet) {
            values.put(key, findValue(key, () -> user));
        }
        for (String key : insensitiveValueList) {
            values.put(key, findValue(key, () -> user));
        }
        return values;
    }

    @Override
    public void saveValue(String key, Serializable value) {
        // A HashMap, as a null value is a valid save and Map.of rejects nulls.
        var values = new HashMap<String, Serializable>();
        values.put(key, value);
        saveValues(values);
    }

    @Override
    public boolean saveValues(Map<String, Serializable> values) {
        var changes = new ArrayList<IPropertyChange>();
        var toStore = new LinkedHashMap<String, Serializable>();
        values.forEach((key, submitted) -> {
            // An unknown key throws before anything of the batch is stored or any listener is
            // called.
            var definition = loadPropertyDefinition(key);
            // Submitted text is converted by the property's type; values of any other type go to
            // the transformers unchanged.
            Serializable value = submitted instanceof String text
                    ? definition.getConfigType().convertFromString(text, definition)
                    : submitted;
            for (var transformer : configTransformers) {
                value = transformer.transform(definition, value);
            }
            // If validate throws, nothing of the batch is stored and no listener has been called.
            definition.getConfigType().validate(value, definition);
            // The old value is the one in effect, which may be a settings-file override or the
            // default rather than what was stored.
            changes.add(new PropertyChange(definition, null, configs.get(key), null, value));
            toStore.put(key, value);
        });
        var propertyChanges = Collections.unmodifiableList(changes);
        // A listener throwing here stops the save before saveGlobalValues, so nothing of the batch
        // is stored.
        configListeners.forEach(listener -> listener.beforeSaveValues(propertyChanges));

        propertyProviderDAO.saveGlobalValues(toStore);
        // Read back after storing so configs holds what the database now has for exactly the saved
        // keys.
        var storedValues = propertyProviderDAO.findGlobalValues(toStore.keySet());
        boolean restartRequired = false;
        for (var change : changes) {
            var definition = change.getPropertyDefinition();
            reload(definition, storedValues);
            // deepEquals treats equal arrays as unchanged; resaving the value already in effect
            // never asks for a restart, while one changed restart-requiring value makes the call
            // return true.
            boolean changed = !Objects.deepEquals(change.getOldValue(), change.getNewValue());
            restartRequired |= changed && definition.isRestartRequired();
            logSaved(definition, change.getNewValue());
        }

        for (var listener : configListeners) {
            try {
                listener.afterSaveValues(propertyChanges);
            } catch (RuntimeException e) {
                // The values are stored already; one failing listener must not keep the others
                // from hearing of them.
                log.error("Config listener {} failed after saving {}", listener.getClass().getSimpleName(), toStore.keySet(), e);
            }
        }
        return restartRequired;
    }

    private void reload(IPropertyDefinition definition, Map<String, Serializable> storedValues) {
        String key = definition.getName();
        String shadowValue = findShadowValue(key);
        if (shadowValue != null) {
            // The override keeps winning in valueInEffect, so the saved value is stored but not in
            // effect.
            log.warn("Config value {} was saved, but the override in the settings files stays in effect", key);
        }
        configs.put(key, valueInEffect(definition, shadowValue, storedValues.containsKey(key), storedValues.get(key)));
    }

    private Serializable valueInEffect(IPropertyDefinition definition, String shadowValue, boolean stored, Serializable storedValue) {
        if (shadowValue != null) {
            try {
                return definition.getConfigType().convertFromString(shadowValue, definition);
            } catch (ConfigException e) {
                // An unusable override falls back to the stored value or the default instead of
                // failing the lookup or save.
                log.error("Override of config value {} is no valid {}, ignoring it", definition.getName(),
                          definition.getConfigType().getTypeName());
            }
        }
        // stored tells a stored null apart from no row: a stored null answers null, no row answers
        // the default.
        return stored ? storedValue : definition.getDefaultValue();
    }

    private String findShadowValue(String key) {
        return shadowResources.stream()
                .map(shadowResource -> shadowResource.findShadowValue(key))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    private Serializable valueForUser(IPropertyDefinition definition, IUser user) {
        String key = definition.getName();
        // Without a user, or for a global key, every caller gets the same value from configs.
        if (user == null || SCOPE_GLOBAL.equals(definition.getScope())) {
            return configs.get(key);
        }
        Serializable userValue = user.getProperty(key);
        if (userValue != null) {
            return userValue;
        }
        // With groups of rank 1 and 5 both holding a value, the rank 1 value answers; with no
        // group value the global value answers.
        Set<IUserGroup> groups = user.getGroups() == null ? Set.of() : user.getGroups();
        // Where groups disagree, the group with the lower rank wins.
        return groups.stream()
                .sorted(Comparator.comparingInt(IUserGroup::getRank))
                .map(group -> group.<Serializable>getProperty(key))
                .filter(Objects::nonNull)
                .findFirst()
                .orElseGet(() -> configs.get(key));
    }

    private boolean isConditionEnabled(String key) {
        // A defined key is read as a boolean, for a user-scoped key that of the logged-in user;
        // any other key is taken as a release flag.
        if (containsProperty(key)) {
            return findValueBooleanPrimitive(key);
        }
        return releaseFlags.isReleaseFlagEnabled(key);
    }

    private String asString(String key, Serializable value) {
        if (value == null || value instanceof String) {
            return (String) value;
        }
        var definition = configDefinition.getPropertyDefinitionsAsMap().get(key);
        // Reached only with a non-null value, which findValue gives only for defined keys, so the
        // definition is present.
        return definition.getConfigType().convertToString(value, definition);
    }

    private void logSaved(IPropertyDefinition definition, Serializable value) {
        String key = definition.getName();
        // The value is logged only for a key in insensitiveValueList that is not marked secure;
        // secure wins over the list.
        if (insensitiveValueList.contains(key) && !definition.isSecure()) {
            log.info("Config value {} saved: {}", key, asString(key, value));
        } else {
            log.info("Config value {} saved", key);
        }
    }
}
