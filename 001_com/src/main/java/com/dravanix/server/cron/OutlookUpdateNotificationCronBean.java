/*
 * Tells the administrators which users work with an outdated Outlook add-in. Each run takes the
 * users OutlookUpdateCounterService collected since the last run (and empties its list), names at
 * most MAX_LISTED_USERS of them with their add-in version, ordered by address, and counts the
 * rest; every ROLE_ADMIN user gets the list in their own language. Runs only while
 * dravanix.outlook.update.notification.enabled is on and the add-in's download URL is set; with
 * nobody collected nothing is sent.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.notification.domain.notification.application.NotifyAboutOutlookAddinUpdateNeededService;
import com.dravanix.server.persistence.user.IUserRepository;
import com.dravanix.server.service.OutlookUpdateCounterService;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.StringUtils;
import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class OutlookUpdateNotificationCronBean extends AbstractExecuteCronBean {

    /**
     * Users named in the mail; further users only appear as a count.
     */
    static final int MAX_LISTED_USERS = 50;

    private final LoadConfigService loadConfigService;
    private final OutlookUpdateCounterService outlookUpdateCounterService;
    private final IUserRepository userRepository;
    private final NotifyAboutOutlookAddinUpdateNeededService notifyAboutOutlookAddinUpdateNeededService;

    /**
     * The mail's button leads to dravanix.outlook.download.url, so without it the collected users
     * stay collected until it is set.
     */
    @Override
    public boolean isEnabled() {
        return loadConfigService.loadValueBooleanPrimitive("dravanix.outlook.update.notification.enabled")
                && StringUtils.isNotBlank(loadConfigService.loadValueString("dravanix.outlook.download.url"));
    }

    @Override
    public void doExecute() {
        final Map<String, String> outdated = outlookUpdateCounterService.drainCollectedUsers();
        if (outdated.isEmpty()) {
            return;
        }

        // Users deleted since they were collected are left out; the count covers those not listed.
        final List<IUser> users = userRepository.findAllByUuidIn(outdated.keySet()).stream()
                .sorted(Comparator.comparing(IUser::getAddress, Comparator.nullsLast(Comparator.naturalOrder())))
                .toList();
        if (users.isEmpty()) {
            return;
        }
        final Map<IUser, String> listed = new LinkedHashMap<>();
        users.stream().limit(MAX_LISTED_USERS).forEach(user -> listed.put(user, outdated.get(user.getUuid())));
        final int notListed = users.size() - listed.size();

        final List<IUser> admins = userRepository.findAllByRoleName("ROLE_ADMIN");
        notifyAboutOutlookAddinUpdateNeededService.notifyAdminsAboutAccountsWithOutdatedOTLPlugin(admins, listed, notListed);
        log.info("{} users work with an outdated Outlook add-in, notifying {} administrators", users.size(), admins.size());
    }
}
