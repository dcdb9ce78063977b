/*
 * Deletes upload tickets whose upload was committed (state 30 or more) longer than GRACE_PERIOD
 * ago: their files are complete and in their shares, so the tickets are no longer needed. Submit
 * tickets are left to the submit boxes, which look them up by uuid (the submit page, the sender of
 * a submission). Works in batches of TICKETS_PER_TRANSACTION, each in a transaction of its own.
 */
package com.dravanix.server.cron;

import com.dravanix.server.model.transfer.UploadTicket;
import com.dravanix.server.persistence.ticket.IUploadTicketRepository;

import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.data.domain.Limit;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class CommittedUploadTicketCleanupCronBean extends AbstractExecuteCronBean {

    static final int TICKETS_PER_TRANSACTION = 100;
    static final Duration GRACE_PERIOD = Duration.ofHours(1);

    private final IUploadTicketRepository uploadTicketRepository;

    @Override
    public void doExecute() {
        final Instant cutoff = Instant.now().minus(GRACE_PERIOD);
        int deleted = 0;
        int deletedInLast;
        do {
            deletedInLast = deleteNextBatch(cutoff);
            deleted += deletedInLast;
        } while (deletedInLast == TICKETS_PER_TRANSACTION);
        if (deleted > 0) {
            log.info("Deleted #{} upload tickets committed before {}", deleted, cutoff);
        }
    }

    private int deleteNextBatch(Instant cutoff) {
        final AtomicInteger deletedCount = new AtomicInteger();
        executeInTransaction(() -> {
            final List<UploadTicket> batch = uploadTicketRepository.findCommittedBefore(Date.from(cutoff), cutoff.toEpochMilli(),
                    Limit.of(TICKETS_PER_TRANSACTION));
            uploadTicketRepository.deleteAll(batch);
            deletedCount.set(batch.size());
        }, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        return deletedCount.get();
    }
}
