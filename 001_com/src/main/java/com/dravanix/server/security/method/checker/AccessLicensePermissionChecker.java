/*
 * Decides whether the public licence lookup may answer for a customer id: it must be the customer
 * id of the installed licence. Unlicensed, there is no customer id and every request is denied.
 * Nobody needs to be logged in.
 */
package com.dravanix.server.security.method.checker;

import com.dravanix.model.IUUIDAware;
import com.dravanix.model.IUser;
import com.dravanix.server.license.ILicenseManager;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component("accessLicensePermissionChecker")
@RequiredArgsConstructor
public class AccessLicensePermissionChecker extends BasePermissionChecker {

    private final ILicenseManager licenseManager;

    @Override
    protected boolean check(IUser loggedInUser, Object argument) {
        return argument instanceof String customerId && StringUtils.isNotBlank(customerId)
                && customerId.equals(licenseManager.getLicense().getCustomerId());
    }

    @Override
    protected Class<? extends IUUIDAware> getArgumentType() {
        return null;
    }

    @Override
    protected boolean requireLoggedInUser() {
        return false;
    }
}
