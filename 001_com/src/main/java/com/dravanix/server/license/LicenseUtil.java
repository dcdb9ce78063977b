/*
 * Static access to the installed licence for code that has no bean at hand, such as the helpers
 * the JSPs call. Spring creates the one instance, which hands the licence holder to the static
 * side; getLicense reads the holder on every call, so a switched licence is seen at once.
 */
package com.dravanix.server.license;

import com.dravanix.license.ILicenseHolder;
import com.dravanix.license.License;

import org.springframework.stereotype.Component;

@Component
public class LicenseUtil {

    private static ILicenseHolder licenseHolder;

    LicenseUtil(ILicenseHolder licenseHolder) {
        LicenseUtil.licenseHolder = licenseHolder;
    }

    public static License getLicense() {
        return licenseHolder.getLicense();
    }
}
