/*
 * Reviews, one at a time through ReviewShare, every delivery share that the delivery manager
 * reports as under review, with runs audited under the fixed process name MALWARE_SCAN.
 */
package com.dravanix.server.cron;

import com.dravanix.secumails.domain.delivery.application.ReviewShare;
import com.dravanix.server.manager.delivery.IDeliveryManager;

import java.util.Optional;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.quartz.PersistJobDataAfterExecution;
import org.springframework.stereotype.Component;

/**
 * Cron bean that reviews all delivery shares currently under review, audited
 * as the malware scan process. Stops early if the thread is interrupted.
 */
@Log4j2
@Component
@RequiredArgsConstructor
@PersistJobDataAfterExecution
@DisallowConcurrentExecution
public class ReviewCronBean extends AbstractExecuteCronBean {

    private final ReviewShare reviewShare;
    private final IDeliveryManager deliveryManager;

    @Override
    protected Optional<String> auditedProcess() {
        return Optional.of("MALWARE_SCAN");
    }

    @Override
    public void doExecute() {
        // The set is fetched once per run. Shares that enter review later are picked up by a
        // following run.
        final Set<String> shareIdsToBeChecked = getShareIdsToBeChecked();
        if (!shareIdsToBeChecked.isEmpty()) {
            log.info("Found #{} shares under review", shareIdsToBeChecked.size());
            for (String shareId : shareIdsToBeChecked) {
                // Checked before each share, so an interrupt stops the job between reviews. Shares
                // not yet reached are left to a later run.
                if (Thread.currentThread().isInterrupted()) {
                    log.warn("Cron job interrupted, stopping review job execution");
                    return;
                }

                // A failure on one share is logged and the loop moves on, so one failing share
                // does not block the others.
                try {
                    reviewShare.reviewShare(shareId);
                } catch (Exception ex) {
                    log.error("Error while reviewing delivery share [{}], will continue with next.", shareId, ex);
                }
            }
        }
    }

    private Set<String> getShareIdsToBeChecked() {
        return deliveryManager.findDeliverySharesUuidsForReview();
    }
}
