/*
 * Delegates ILicenseService to the licence manager: module checks read the installed licence (none
 * is installed, so none is licensed), and disclaimer acceptances are recorded with the user.
 */
package com.dravanix.server.service;

import com.dravanix.model.IUser;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.service.ILicenseService;

import lombok.AllArgsConstructor;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

@Component("licenseService")
@AllArgsConstructor
public class LicenseServiceImpl extends BaseService implements ILicenseService {

    private ILicenseManager licenseManager;

    @Override
    @PreAuthorize("hasAuthority('ROLE_ANONYMOUS')")
    public boolean isModuleEnabledInLicense(final String moduleName) {
        return licenseManager.hasModuleEnabled(moduleName);
    }

    @Override
    @PreAuthorize("@authz.checkParam(#user, 'accessUserPermissionChecker')")
    public void acceptDisclaimer(final String disclaimerHash, final IUser user, final int disclaimerType,
                                 final String language, final String remoteAddr) {
        licenseManager.acceptDisclaimer(disclaimerHash, user, disclaimerType, language, remoteAddr);
    }
}
