/*
 * Deletes the progress of downloads that were given up: download tickets not committed (state
 * below 30) a day after they were created. Each goes through the download manager, which also
 * drops its segment cache. Committed tickets stay, since they tell when a delivery was downloaded.
 */
package com.dravanix.server.cron;

import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.manager.download.IDownloadManager;
import com.dravanix.server.persistence.ticket.IDownloadTicketRepository;

import java.time.Duration;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@DisallowConcurrentExecution
public class DownloadProgressCleanupCronBean extends AbstractExecuteCronBean {

    /**
     * State of a committed download ticket.
     */
    static final int STATE_COMMITTED = 30;

    /**
     * How long an uncommitted download may be resumed.
     */
    static final Duration MAX_AGE = Duration.ofDays(1);

    private final IDownloadTicketRepository downloadTicketRepository;
    private final IDownloadManager downloadManager;

    public DownloadProgressCleanupCronBean(IDownloadTicketRepository downloadTicketRepository,
            @Qualifier("downloadManager") IDownloadManager downloadManager) {
        super(120);
        this.downloadTicketRepository = downloadTicketRepository;
        this.downloadManager = downloadManager;
    }

    @Override
    public void doExecute() {
        final long cutoff = System.currentTimeMillis() - MAX_AGE.toMillis();
        final List<IDownloadTicket> abandoned = downloadTicketRepository.findAllByStateLessThanAndCreatedDateLessThan(STATE_COMMITTED, cutoff);
        int deleted = 0;
        for (IDownloadTicket ticket : abandoned) {
            // One failing ticket does not stop the others.
            try {
                downloadManager.deleteDownloadTicket(ticket);
                deleted++;
            } catch (RuntimeException e) {
                log.warn("Could not delete the abandoned download ticket [{}]", ticket.getUuid(), e);
            }
        }
        if (deleted > 0) {
            log.info("Deleted #{} download tickets not committed within {}", deleted, MAX_AGE);
        }
    }
}
