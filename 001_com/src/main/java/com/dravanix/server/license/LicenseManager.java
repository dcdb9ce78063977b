/*
 * Serves the licence straight from the holder, refuses every key offered, and records disclaimer
 * acceptance on the stored user. getLicense and hasModuleEnabled read the holder on each call, so
 * they follow whatever licence it holds. acceptDisclaimer loads the user, adds the acceptance and
 * saves it, all in one transaction.
 */
package com.dravanix.server.license;

import com.dravanix.license.ILicenseHolder;
import com.dravanix.license.License;
import com.dravanix.license.LicenseException;
import com.dravanix.model.IUser;
import com.dravanix.server.model.DisclaimerAcceptedDescriptor;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Reads the licence from the one {@link ILicenseHolder}. No key can be checked here, as the material to verify one
 * against is not at hand, so every key offered is refused and the server stays unlicensed.
 */
@Log4j2
@Component("licenseManager")
@RequiredArgsConstructor
public class LicenseManager implements ILicenseManager {

    private final ILicenseHolder licenseHolder;
    private final IUserRepository userRepository;

    @Override
    public License getLicense() {
        return licenseHolder.getLicense();
    }

    @Override
    public boolean hasModuleEnabled(final String moduleName) {
        // A module counts as enabled when its name is a key of the licence's module map; the
        // mapped value is not looked at.
        return getLicense().getModules().containsKey(moduleName);
    }

    @Override
    public void switchLicense(final byte[] newLicenseKey, final boolean store,
                              final boolean onlyLogErrorWhenUsersExceededLicense) throws LicenseException {
        // Only the key's length is logged, 0 for a null key, never its bytes.
        log.warn("Refused a licence key of {} bytes: licence keys can't be verified",
                newLicenseKey == null ? 0 : newLicenseKey.length);
        throw new LicenseException("The licence key could not be verified");
    }

    @Override
    @Transactional
    public void acceptDisclaimer(final String disclaimerHash, final IUser user, final int disclaimerType,
                                 final String language, final String remoteAddr) {
        // The user is loaded again by id, and the acceptance goes onto that stored copy; an
        // unknown id throws IllegalArgumentException naming the uuid.
        var storedUser = userRepository.findById(user.getId())
                .orElseThrow(() -> new IllegalArgumentException("Unknown user [" + user.getUuid() + "]"));
        storedUser.acceptDisclaimer(new DisclaimerAcceptedDescriptor(disclaimerHash, disclaimerType, language));
        userRepository.save(storedUser);
        // The remote address only reaches this log line; the descriptor keeps just the hash, type
        // and language.
        log.info("User [{}] accepted disclaimer of type {} in language {} from {}", user.getUuid(), disclaimerType,
                language, remoteAddr);
    }
}
