/*
 * Reads and stores the server's configuration values by key. The implementation is the config
 * subsystem's config manager: it knows every defined property, serves the value in effect (an
 * override, else the stored value, else the default), resolves group- and user-scoped values and
 * stores validated values.
 */
package com.dravanix.config.manager;

import com.dravanix.config.model.IConfigDefinition;
import com.dravanix.config.model.IPropertyDefinition;
import com.dravanix.config.model.IPropertyGroupDefinition;
import com.dravanix.model.IPropertyProvider;
import com.dravanix.model.IUser;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public interface IConfigManager {

    /**
     * The value of the key as text, or null when it has none.
     */
    String findValueString(String key);

    /**
     * The value of the key as a boolean; false when it has none.
     */
    boolean findValueBooleanPrimitive(String key);

    /**
     * The value of the key as a number, or null when it has none.
     */
    Integer findValueInteger(String key);

    /**
     * The value of the key as a boolean, or null when it has none or it is no boolean.
     */
    Boolean findValueBoolean(String key);

    /**
     * The value of the key as a number, or null when it has none or it is no number.
     */
    Long findValueLong(String key);

    /**
     * The value of the key as a list; a text value is split at commas. Null when it has none.
     */
    String[] findValueStringArray(String key);

    /**
     * The value in effect for the key, as its type holds it; null for an unknown key or no value.
     * Of a group- or user-scoped key, the logged-in user's value (see findValueOnPropertyHolder);
     * the global value where nobody is logged in. The other lookups by key read through this.
     */
    Serializable findValue(String key);

    /**
     * The value for a user group (or other provider): its own value of a group- or user-scoped
     * property, else the global value.
     */
    <T extends Serializable> T findValueOnPropertyProvider(String key, IPropertyProvider propertyProvider);

    /**
     * The value for a user: of a group- or user-scoped property the user's own value, else that of
     * the user's group with the lowest rank that has one, else the global value.
     */
    <T extends Serializable> T findValueOnPropertyHolder(String key, IUser user);

    /**
     * Resolves every group- and user-scoped property for the user as findValueOnPropertyHolder
     * does and puts the results into the user's settings, where getValue reads them.
     *
     * @return the resolved values by key
     */
    Map<String, Serializable> combineGroupConfigurations(IUser user);

    IConfigDefinition getConfigDefinition();

    /**
     * Whether the definition names the key.
     */
    boolean containsProperty(String key);

    /**
     * @throws ConfigException for an unknown key
     */
    IPropertyDefinition loadPropertyDefinition(String key);

    /**
     * True when any of the keys is not true. A key that names no property is asked as a release
     * flag.
     */
    boolean isAnyConditionDisabled(Collection<String> conditionKeys);

    /**
     * True when any of the keys is true. A key that names no property is asked as a release flag.
     */
    boolean isAnyConditionEnabled(Collection<String> conditionKeys);

    /**
     * The groups holding at least one property the current user's authorities may change.
     */
    Collection<IPropertyGroupDefinition> findWritablePropertyDefinitionsForAuthorities();

    /**
     * The global values of the group's properties the current user may change, in definition
     * order, each in its text form where its type asks for that; null when the user may change
     * none of the group's properties.
     */
    Map<String, Serializable> findGlobalValuesByGroupAndAuthoritiesAsMapWithExplicitCasts(String groupName);

    /**
     * The values the pages publish: those of the JSP-relevant keys and of the keys whose values
     * are not sensitive.
     */
    Map<String, Serializable> findAllJspRelevantValues();

    /**
     * Stores one global value; see saveValues.
     */
    void saveValue(String key, Serializable value);

    /**
     * Converts (a String is read as the type's text form), normalises and validates each global
     * value, then stores them together and tells the config listeners.
     *
     * @return whether a changed property needs a restart to take effect
     * @throws ConfigException for an unknown key, a value that does not fit, or a batch a listener
     *                         refuses
     */
    boolean saveValues(Map<String, Serializable> values);
}
