/*
 * Reminds the administrators that the server's trial period (see TrialPeriod) ends soon: on the
 * days with exactly 14, 7 or 1 days left, every ROLE_ADMIN user gets the days left and the length
 * of the trial period. Outside a trial period, which includes the unlicensed server, it sends
 * nothing.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.notification.domain.notification.application.NotifyAboutTrialPeriodReminderService;
import com.dravanix.server.license.ILicenseManager;
import com.dravanix.server.license.IsLicenseTemporary;

import java.time.Clock;
import java.time.LocalDate;
import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class TrialPeriodReminderCronBean extends AbstractExecuteCronBean {

    private static final Set<Long> REMIND_WHEN_DAYS_LEFT = Set.of(14L, 7L, 1L);

    private final ILicenseManager licenseManager;
    private final IsLicenseTemporary isLicenseTemporary;
    private final LoadConfigService loadConfigService;
    private final NotifyAboutTrialPeriodReminderService notifyAboutTrialPeriodReminderService;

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
        final long daysLeft = trialPeriod.get().remainingDays(LocalDate.now(clock));
        // A trial that starts later than today has more days left than it is long.
        if (!REMIND_WHEN_DAYS_LEFT.contains(daysLeft) || daysLeft > trialPeriod.get().lengthInDays()) {
            return;
        }
        log.info("The trial period ends in {} days, reminding the administrators", daysLeft);
        notifyAboutTrialPeriodReminderService.notifyAboutTrialPeriodReminder(daysLeft, trialPeriod.get().lengthInDays());
    }
}
