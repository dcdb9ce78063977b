/*
 * The trial period the server runs in, shared by the two trial jobs. A temporary licence (one not
 * issued to a customer) that carries a creation date starts it on that day, and the setting
 * dravanix.trial.period gives its length in milliseconds. The unlicensed state has no creation
 * date and so no trial period, nor has any server while the setting is unset.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.license.License;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.license.IsLicenseTemporary;
import com.dravanix.util.DateTimeUtil;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Optional;

record TrialPeriod(LocalDate start, long lengthInMillis) {

    static final String LENGTH = "dravanix.trial.period";

    static Optional<TrialPeriod> current(final ILicenseManager licenseManager, final IsLicenseTemporary isLicenseTemporary,
                                         final LoadConfigService loadConfigService) {
        final License license = licenseManager.getLicense();
        final long length = loadConfigService.loadValueLongPrimitive(LENGTH);
        if (!isLicenseTemporary.isLicenseTemporary() || license.getCreationDate() == null || length <= 0) {
            return Optional.empty();
        }
        return Optional.of(new TrialPeriod(license.getCreationDate(), length));
    }

    long lengthInDays() {
        return DateTimeUtil.millisToDays(lengthInMillis);
    }

    /**
     * Whole days left on the given day: the length on the first day, 0 on the day it ends,
     * negative afterwards.
     */
    long remainingDays(final LocalDate today) {
        return lengthInDays() - ChronoUnit.DAYS.between(start, today);
    }
}
