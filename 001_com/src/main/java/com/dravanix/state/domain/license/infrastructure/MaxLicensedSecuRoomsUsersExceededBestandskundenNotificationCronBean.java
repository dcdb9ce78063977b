/*
 * Reports an exceeded SecuRooms licence to the existing-customer care address
 * (dravanix.max.licensed.securooms.users.exceeded.bestandskunden.address): while
 * MaxLicensedSecuRoomsUsersExceededHandler reports the limit exceeded, each run sends that address
 * the installed licence's customer details with the current number of active SecuRooms users.
 * Without an address the job does not run.
 */
package com.dravanix.state.domain.license.infrastructure;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.notification.domain.notification.application.NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService;
import com.dravanix.server.cron.AbstractExecuteCronBean;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class MaxLicensedSecuRoomsUsersExceededBestandskundenNotificationCronBean extends AbstractExecuteCronBean {

    /**
     * Used only by isEnabled, to read the care address.
     */
    private final LoadConfigService loadConfigService;
    /**
     * The same handler drives the page-header warning and the administrators' reminder, so all
     * three agree on when the limit counts as exceeded.
     */
    private final MaxLicensedSecuRoomsUsersExceededHandler maxLicensedSecuRoomsUsersExceededHandler;
    private final ILicenseManager licenseManager;
    private final IUserRepository userRepository;
    private final NotifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService notifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService;

    @Override
    public boolean isEnabled() {
        // isNotBlank treats a missing, empty or whitespace-only value alike, so any of them
        // switches the job off.
        return StringUtils.isNotBlank(loadConfigService.loadValueString("dravanix.max.licensed.securooms.users.exceeded.bestandskunden.address"));
    }

    @Override
    public void doExecute() {
        // The flag is checked first, so the user count and the licence are fetched only when there
        // is something to report; otherwise the run ends without side effects.
        if (!maxLicensedSecuRoomsUsersExceededHandler.isMaxLicensedSecuRoomsUsersExceeded()) {
            return;
        }
        // Counted on each run, so every report carries the number current when it is sent.
        final int active = userRepository.countActiveSecuRoomsLicensedUsers();
        log.info("{} active SecuRooms users exceed the licence, reporting to the existing-customer address", active);
        // The licence goes to the service as a whole object, not just its maximum, so the service
        // can take the customer details from it; active is the count just read.
        notifyAboutMaxLicensedSecuRoomsUsersExceededBestandskundenService.notifyAboutMaxLicensedSecuRoomsUsersExceededBestandskunden(
                licenseManager.getLicense(), active);
    }
}
