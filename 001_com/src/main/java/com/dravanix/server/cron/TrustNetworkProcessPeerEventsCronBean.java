/*
 * The scheduled processing of the peer events that peer servers sent here. This build keeps no
 * inbox of peer events: a received event goes straight to its receiver (DeliveryConsumed to
 * MarkDeliveryConsumed, DeliveryDownloaded to DownloadFinishedEventListener, DeliveryDownloadStarted
 * to DeliveryDownloadStartedPeerEventListener, RecipientNotNotified to
 * TellSenderAboutRecipientsNotNotified) by the receiving side, which is not in the build either.
 * So no event ever waits for this job, and a run only records at debug level that there is nothing
 * to process; the job does not invent a store to work on. It shares its schedule with
 * TrustNetworkDistributePeerEventsCronBean. A server that opted out of the trust networks skips it.
 */
package com.dravanix.server.cron;

import com.dravanix.config.application.LoadConfigService;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.quartz.DisallowConcurrentExecution;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DisallowConcurrentExecution
public class TrustNetworkProcessPeerEventsCronBean extends AbstractExecuteCronBean {

    private final LoadConfigService loadConfigService;

    @Override
    public boolean isEnabled() {
        return !loadConfigService.loadValueBooleanPrimitive(TrustNetworkRetryForwardingCronBean.OPTED_OUT);
    }

    @Override
    public void doExecute() {
        log.debug("No received peer events wait for processing: each goes to its receiver when it arrives");
    }
}
