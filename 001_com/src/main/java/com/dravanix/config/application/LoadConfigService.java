/*
 * Serves configuration values by key, delegating plain lookups to findConfigTextInterface and
 * user-specific lookups to configManager's property holder. Typed getters pass straight through,
 * while the OrDefault variants and the megabyte helper add a little logic on top. The boxed
 * getters can yield null when a key is absent. The user-aware overloads take a raw object and
 * either cast it or test its type.
 */
package com.dravanix.config.application;

import com.dravanix.config.infrastructure.FindConfigTextInterface;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.model.IUser;
import com.dravanix.util.FileUtil;

import lombok.AllArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.jspecify.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@AllArgsConstructor(onConstructor_ = @Autowired)
@Log4j2
public class LoadConfigService
{
    /**
     * Source for all key-only lookups, with no user context.
     */
    private final FindConfigTextInterface findConfigTextInterface;
    /**
     * Source for per-user lookups through findValueOnPropertyHolder.
     */
    private final IConfigManager configManager;

    public Integer loadValueInt(String key)
    {
        return this.findConfigTextInterface.findValueInteger(key);
    }

    public int loadValueIntPrimitive(String key)
    {
        return this.findConfigTextInterface.findValueIntPrimitive(key);
    }

    public int loadValueIntPrimitiveOrDefault(String key, int defaultValue)
    {
        // The boxed lookup decides whether the key exists, so a missing key returns defaultValue
        // without going through the primitive getter; otherwise the key is read a second time as a
        // primitive.
        return loadValueInt(key) == null ? defaultValue : loadValueIntPrimitive(key);
    }

    public Long loadValueLong(String key)
    {
        return this.findConfigTextInterface.findValueLong(key);
    }

    public long loadValueLongPrimitive(String key)
    {
        return this.findConfigTextInterface.findValueLongPrimitive(key);
    }

    public long loadValueLongPrimitiveOrDefault(String key, long defaultValue)
    {
        // Same two-step pattern as the int variant: a null boxed value selects defaultValue,
        // otherwise the primitive getter is called.
        return loadValueLong(key) == null ? defaultValue : loadValueLongPrimitive(key);
    }

    public String loadValueString(String key)
    {
        return this.findConfigTextInterface.findValueStringOrEmpty(key);
    }

    public String loadValueString(String key, IUser user)
    {
        // The holder returns an Object; any non-String value makes this cast throw
        // ClassCastException.
        return (String) this.configManager.findValueOnPropertyHolder(key, user);
    }

    public String loadValueStringOrDefault(String key, String defaultValue)
    {
        String value = loadValueString(key);
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    public String[] loadValueStringArray(String key)
    {
        return this.findConfigTextInterface.findValueStringArray(key);
    }

    public String[] loadValueStringArrayOrDefault(String key, String[] defaultValue)
    {
        return this.findConfigTextInterface.findValueStringArrayOrDefault(key, defaultValue);
    }

    public long loadValueStringMegabytesAsBytes(String key)
    {
        // The configured value is expected to be a bare number because the unit is appended here,
        // e.g. "10" becomes "10MB" before parsing.
        final String dataAmount = loadValueString(key) + "MB";
        return FileUtil.parseToBytes(dataAmount);
    }

    public Boolean loadValueBoolean(String key)
    {
        return this.findConfigTextInterface.findValueBoolean(key);
    }

    public boolean loadValueBooleanPrimitive(String key)
    {
        return this.findConfigTextInterface.findValueBooleanPrimitive(key);
    }

    /**
     * Loads the property value for the given user; true only if the value is {@code Boolean.TRUE}.
     */
    public boolean loadValueBooleanPrimitive(String key, IUser user) {
        // Only a real Boolean counts, so a stored String "true" yields false here.
        return Boolean.TRUE.equals(configManager.findValueOnPropertyHolder(key, user));
    }

    /**
     * Returns:
     * <ul>
     *  <li>the loaded value 'true' / 'false'</li>
     *  <li>'null' if the property is not declared, or the value is not a boolean value</li>
     * </ul>
     */
    public @Nullable Boolean loadValueBoolean(final String key, final IUser user) {
        final Object value = configManager.findValueOnPropertyHolder(key, user);
        if (value instanceof Boolean b) {
            return b;
        } else {
            return null;
        }
    }
}
