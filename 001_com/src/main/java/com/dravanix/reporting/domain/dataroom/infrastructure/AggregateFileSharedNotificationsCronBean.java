/*
 * The data room activity digest: gathers the files shared in data rooms since the last run and
 * mails every user who may see some of them one digest of what others shared
 * (NotifyAboutDataroomActivityService). The files go in chunks of FILES_PER_TRANSACTION, each read,
 * mailed and forgotten in a transaction of its own; a digest that cannot be built for one user is
 * logged and does not hold up the others.
 */
package com.dravanix.reporting.domain.dataroom.infrastructure;

import com.dravanix.notification.domain.notification.application.NotifyAboutDataroomActivityService;
import com.dravanix.server.cron.AbstractExecuteCronBean;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class AggregateFileSharedNotificationsCronBean extends AbstractExecuteCronBean {

    static final int FILES_PER_TRANSACTION = 1000;

    private final DataroomFileSharedActivityDatabaseRepository activities;
    private final NotifyAboutDataroomActivityService notifyAboutDataroomActivityService;

    @Override
    public void doExecute() {
        int handled;
        do {
            handled = notifyAboutNextChunk();
        } while (handled == FILES_PER_TRANSACTION);
    }

    private int notifyAboutNextChunk() {
        final AtomicInteger handled = new AtomicInteger();
        executeInTransaction(() -> {
            final var recorded = activities.findRecorded(FILES_PER_TRANSACTION);
            recorded.byReceivingUser().forEach((user, sharedFiles) -> {
                try {
                    notifyAboutDataroomActivityService.notifyAboutDataroomActivities(Map.of(user, sharedFiles));
                } catch (RuntimeException e) {
                    log.error("Could not notify user [{}] about the activity in their data rooms", user, e);
                }
            });
            activities.forget(recorded.ids());
            handled.set(recorded.ids().size());
            if (!recorded.byReceivingUser().isEmpty()) {
                log.info("Notified #{} users about #{} files shared in data rooms", recorded.byReceivingUser().size(),
                        recorded.ids().size());
            }
        }, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return handled.get();
    }
}
