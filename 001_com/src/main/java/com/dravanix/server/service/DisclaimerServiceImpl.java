/*
 * Delegates IDisclaimerService to the disclaimer manager.
 */
package com.dravanix.server.service;

import com.dravanix.server.manager.disclaimer.IDisclaimerManager;
import com.dravanix.service.IDisclaimerService;

import lombok.RequiredArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "disclaimerService".
 */
@Component("disclaimerService")
@RequiredArgsConstructor
public class DisclaimerServiceImpl extends BaseService implements IDisclaimerService {

    private final IDisclaimerManager disclaimerManager;

    @Override
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public String findLoginDisclaimer(final String language) {
        // The language goes to the manager unchanged.
        return disclaimerManager.findLoginDisclaimer(language);
    }
}
