/*
 * Tells whether the server runs under a temporary licence: one not issued to a customer, which is
 * what the server holds before a customer's licence is installed. The unlicensed state has no
 * customer either, so it counts as temporary.
 */
package com.dravanix.server.license;

import com.dravanix.license.ILicenseHolder;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class IsLicenseTemporary {

    private final ILicenseHolder licenseHolder;

    /**
     * Reads the installed licence on every call, so a switched licence is seen at once.
     */
    public boolean isLicenseTemporary() {
        return StringUtils.isBlank(licenseHolder.getLicense().getCustomerId());
    }
}
