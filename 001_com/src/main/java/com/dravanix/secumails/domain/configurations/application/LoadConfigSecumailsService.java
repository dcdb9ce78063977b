/*
 * Reads the SecuMails settings (delivery password policy, SecuMails rate limits) from the global
 * configuration through LoadConfigService.
 */
package com.dravanix.secumails.domain.configurations.application;

import com.dravanix.config.application.LoadConfigService;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class LoadConfigSecumailsService {

    private final LoadConfigService loadConfigService;

    public String loadValueString(String key) {
        return loadConfigService.loadValueString(key);
    }

    public long loadValueLongPrimitive(String key) {
        return loadConfigService.loadValueLongPrimitive(key);
    }
}
