/*
 * Announces the start and carries out the end of the server's trial period (see TrialPeriod). On
 * its first day every ROLE_ADMIN user is told that it started. Once no day is left, the enabled
 * trial accounts (licence type 1) are deactivated, administrators and the super admin excepted;
 * the administrators then get the list of deactivated accounts, and the customer statistics
 * address (dravanix.trial.period.customer.stats.email), when set, a short summary. Outside a trial
 * period, which includes the unlicensed server, it does nothing.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutExpiredTrialAccountsService;
import com.dravanix.notification.domain.notification.application.NotifyAboutTrialPeriodStartedService;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.license.IsLicenseTemporary;
import com.dravanix.server.manager.user.IUserManager;
import com.dravanix.server.persistence.user.IUserRepository;

import java.time.Clock;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class TrialPeriodNotificationCronBean extends AbstractExecuteCronBean {

    /**
     * The licence type of trial accounts, as IUserRepository.countByEnabledAndTrial counts them.
     */
    private static final int TRIAL_LICENSE_TYPE = 1;

    private final ILicenseManager licenseManager;
    private final IsLicenseTemporary isLicenseTemporary;
    private final LoadConfigService loadConfigService;
    private final IUserRepository userRepository;
    private final IUserManager userManager;
    private final NotifyAboutTrialPeriodStartedService notifyAboutTrialPeriodStartedService;
    private final NotifyAboutExpiredTrialAccountsService notifyAboutExpiredTrialAccountsService;

    /**
     * The system zone decides what counts as today.
     */
    @Setter
    private Clock clock = Clock.systemDefaultZone();

    @Override
    public void doExecute() {
        final Optional<TrialPeriod> trialPeriod = TrialPeriod.current(licenseManager, isLicenseTemporary, loadConfigService);
        if (trialPeriod.isEmpty()) {
            return;
        }
        final long length = trialPeriod.get().lengthInDays();
        final long daysLeft = trialPeriod.get().remainingDays(LocalDate.now(clock));
        if (daysLeft == length) {
            log.info("The trial period of {} days starts today, notifying the administrators", length);
            notifyAboutTrialPeriodStartedService.notifyAboutTrialPeriodStarted(daysLeft, length);
        } else if (daysLeft <= 0) {
            deactivateTrialAccounts(trialPeriod.get());
        }
    }

    private void deactivateTrialAccounts(final TrialPeriod trialPeriod) {
        final Set<String> admins = userRepository.findAllByRoleName("ROLE_ADMIN").stream()
                .map(IUser::getUuid)
                .collect(Collectors.toSet());
        // disableAccount keeps the super admin enabled and answers false for it.
        final List<IUser> deactivated = userRepository.findAllByAssignedLicenseType(TRIAL_LICENSE_TYPE).stream()
                .filter(IUser::isEnabled)
                .filter(user -> !admins.contains(user.getUuid()))
                .filter(userManager::disableAccount)
                .toList();
        if (deactivated.isEmpty()) {
            return;
        }

        log.info("The trial period of {} days has ended, deactivated {} trial accounts", trialPeriod.lengthInDays(), deactivated.size());
        notifyAboutExpiredTrialAccountsService.informAdministratorsAboutExpiredTrialAccounts(deactivated, trialPeriod.lengthInMillis());
        if (StringUtils.isNotBlank(loadConfigService.loadValueString("dravanix.trial.period.customer.stats.email"))) {
            final String server = loadConfigService.loadValueString("dravanix.base.url");
            notifyAboutExpiredTrialAccountsService.informCustomerStatsAboutExpiredTrialAccounts(
                    "Trial period ended on " + server,
                    "The trial period of " + trialPeriod.lengthInDays() + " days of the server " + server + " (installation "
                            + loadConfigService.loadValueString("dravanix.installation.id") + ") has ended. "
                            + deactivated.size() + " trial accounts have been deactivated.");
        }
    }
}
