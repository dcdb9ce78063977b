/*
 * Hands a changed global storage quota to the storage manager. Before a batch is stored it
 * refuses a quota text that is no storage quota; after it is stored, a change of the quota or of
 * its switch sets the new global quota, unlimited while the switch is off.
 */
package com.dravanix.config.listener;

import com.dravanix.config.manager.ConfigException;
import com.dravanix.config.manager.IConfigManager;
import com.dravanix.config.model.IConfigManagerAware;
import com.dravanix.config.model.IPropertyChange;
import com.dravanix.server.manager.quota.Quota;
import com.dravanix.server.manager.storage.IStorageManager;

import java.util.Collection;
import java.util.Set;

import lombok.Setter;
import lombok.extern.log4j.Log4j2;

@Log4j2
public class StorageQuotaConfigListener extends AbstractConfigListenerAdapter implements IConfigManagerAware {

    public static final String GLOBAL_QUOTA_KEY = "dravanix.storage.globalQuota";
    public static final String GLOBAL_QUOTA_ENABLED_KEY = "dravanix.storage.globalQuota.enabled";

    private final IStorageManager storageManager;

    @Setter
    private IConfigManager configManager;

    public StorageQuotaConfigListener(IStorageManager storageManager) {
        this.storageManager = storageManager;
    }

    @Override
    public void beforeSaveValues(Collection<IPropertyChange> propertyChanges) {
        for (var change : propertyChanges) {
            if (GLOBAL_QUOTA_KEY.equals(change.getPropertyDefinition().getName()) && change.getNewValue() instanceof String quota) {
                try {
                    new Quota(quota);
                } catch (IllegalArgumentException e) {
                    throw new ConfigException(ConfigException.VALUE_INVALID, GLOBAL_QUOTA_KEY, GLOBAL_QUOTA_KEY);
                }
            }
        }
    }

    @Override
    public void afterSaveValues(Collection<IPropertyChange> propertyChanges) {
        boolean quotaChanged = propertyChanges.stream()
                .map(change -> change.getPropertyDefinition().getName())
                .anyMatch(Set.of(GLOBAL_QUOTA_KEY, GLOBAL_QUOTA_ENABLED_KEY)::contains);
        if (!quotaChanged) {
            return;
        }
        var quota = new Quota();
        if (configManager.findValueBooleanPrimitive(GLOBAL_QUOTA_ENABLED_KEY)) {
            quota.setQuotaAsString(configManager.findValueString(GLOBAL_QUOTA_KEY));
        } else {
            quota.setQuotaAsBytes(Quota.UNLIMITED);
        }
        storageManager.setGlobalQuota(quota);
        log.info("Global storage quota set to {} bytes", quota.getQuotaAsBytes());
    }
}
