/*
 * Writes SecuMails settings into the global configuration through the config manager, which
 * checks the value against the setting's definition and records the change.
 */
package com.dravanix.secumails.domain.configurations.application;

import com.dravanix.config.manager.IConfigManager;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class StoreConfigSecumailsService {

    private final IConfigManager configManager;

    public void storeStringValue(String key, String value) {
        configManager.saveValue(key, value);
    }
}
