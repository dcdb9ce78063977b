/*
 * Deletes the tickets of self-service processes once they have expired: process tickets (with the
 * authentication tickets they hold), authentication tickets no process ticket holds, and SecuForm
 * and submit box submission tickets. An expired ticket is refused anyway; deleting it only clears
 * the tables. Process and authentication tickets go in batches of TICKETS_PER_TRANSACTION, each in
 * a transaction of its own.
 */
package com.dravanix.server.cron;

import com.dravanix.server.persistence.ticket.IAuthenticationTicketRepository;
import com.dravanix.server.persistence.ticket.IProcessTicketRepository;
import com.dravanix.server.persistence.ticket.ISecuFormSubmissionAuthTicketRepository;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Component;
import org.springframework.transaction.TransactionDefinition;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class ExpiredTicketCleanupCronBean extends AbstractExecuteCronBean {

    static final int TICKETS_PER_TRANSACTION = 100;

    private final IProcessTicketRepository processTicketRepository;
    private final IAuthenticationTicketRepository authenticationTicketRepository;
    private final ISecuFormSubmissionAuthTicketRepository secuFormSubmissionAuthTicketRepository;

    @Override
    public void doExecute() {
        final long now = System.currentTimeMillis();
        final int processTickets = deleteInBatches(processTicketRepository,
                limit -> processTicketRepository.findAllExpiredBefore(now, limit));
        final int authenticationTickets = deleteInBatches(authenticationTicketRepository,
                limit -> authenticationTicketRepository.findAllUnheldExpiredBefore(now, limit));
        final AtomicInteger submissionTickets = new AtomicInteger();
        executeInTransaction(() -> submissionTickets.set(secuFormSubmissionAuthTicketRepository.deleteAllExpiredBefore(now)),
                TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        if (processTickets + authenticationTickets + submissionTickets.get() > 0) {
            log.info("Deleted expired tickets: #{} process, #{} authentication, #{} submission tickets", processTickets,
                    authenticationTickets, submissionTickets.get());
        }
    }

    /**
     * Deletes the entities one batch after the other, so that what they hold goes with them, until
     * a batch comes back smaller than TICKETS_PER_TRANSACTION.
     */
    private <T> int deleteInBatches(JpaRepository<T, Long> repository, Function<Limit, List<T>> findExpired) {
        int deleted = 0;
        final AtomicInteger deletedInLast = new AtomicInteger();
        do {
            executeInTransaction(() -> {
                final List<T> batch = findExpired.apply(Limit.of(TICKETS_PER_TRANSACTION));
                repository.deleteAll(batch);
                deletedInLast.set(batch.size());
            }, TransactionDefinition.PROPAGATION_REQUIRES_NEW);
            deleted += deletedInLast.get();
        } while (deletedInLast.get() == TICKETS_PER_TRANSACTION);
        return deleted;
    }
}
