/*
 * Reminds the administrators, on every run, while the active SecuRooms users outnumber the
 * licence: when MaxLicensedSecuRoomsUsersExceededHandler reports the limit exceeded, every admin
 * who is not a super user gets the licensed and the current number of users.
 */
package com.dravanix.state.domain.license.infrastructure;

import com.dravanix.notification.domain.notification.application.NotifyAboutMaxLicensedSecuRoomsUsersExceededService;
import com.dravanix.server.cron.AbstractExecuteCronBean;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.persistence.user.IUserRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class MaxLicensedSecuRoomsUsersExceededNotificationCronBean extends AbstractExecuteCronBean {

    private final MaxLicensedSecuRoomsUsersExceededHandler maxLicensedSecuRoomsUsersExceededHandler;
    private final ILicenseManager licenseManager;
    private final IUserRepository userRepository;
    private final NotifyAboutMaxLicensedSecuRoomsUsersExceededService notifyAboutMaxLicensedSecuRoomsUsersExceededService;

    @Override
    public void doExecute() {
        if (!maxLicensedSecuRoomsUsersExceededHandler.isMaxLicensedSecuRoomsUsersExceeded()) {
            return;
        }
        final long licensed = licenseManager.getLicense().getMaxLicensedSecuRoomsUsers();
        final int active = userRepository.countActiveSecuRoomsLicensedUsers();
        log.info("{} active SecuRooms users exceed the {} licensed ones, notifying the administrators", active, licensed);
        notifyAboutMaxLicensedSecuRoomsUsersExceededService.notifyAboutMaxLicensedSecuRoomsUsersExceeded(licensed, active);
    }
}
