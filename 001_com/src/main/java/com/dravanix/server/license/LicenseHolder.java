/*
 * The one holder of the installed licence. No licence is installed when the server starts, so it
 * holds the unlicensed state until a licence is switched in.
 */
package com.dravanix.server.license;

import com.dravanix.license.ILicenseHolder;
import com.dravanix.license.License;

import org.springframework.stereotype.Component;

@Component
public class LicenseHolder implements ILicenseHolder {

    private volatile License license = License.UNLICENSED;

    @Override
    public License getLicense() {
        return license;
    }
}
