/*
 * The addresses a licence update may come from (bean licenseUpdateIpAllowlist, named in the
 * update endpoint's access rule): the setting dravanix.license.update.ip.allowlist, a
 * comma-separated list of addresses, by default this machine only.
 */
package com.dravanix.server.license;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("licenseUpdateIpAllowlist")
public class LicenseUpdateIpAllowlist {

    private final Set<String> allowedAddresses;

    public LicenseUpdateIpAllowlist(@Value("${dravanix.license.update.ip.allowlist:127.0.0.1,0:0:0:0:0:0:0:1}") String allowlist) {
        this.allowedAddresses = Arrays.stream(allowlist.split(",")).map(String::strip).filter(address -> !address.isEmpty())
                .collect(Collectors.toUnmodifiableSet());
    }

    public boolean isAllowed(HttpServletRequest request) {
        return allowedAddresses.contains(request.getRemoteAddr());
    }
}
