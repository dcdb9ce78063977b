/*
 * The scheduled distribution of peer events to the peer servers. This build keeps no outbox of
 * peer events: PeerEventPublisher sends each event synchronously, by POST to the peer, at the
 * moment it occurs (a download, a consumed delivery, a recipient not notified, a sender's SecuPass
 * reset), and an event whose peer can't be reached is logged there and not kept. So no event ever
 * waits for this job, and a run only records at debug level that there is nothing to distribute;
 * the job does not invent a store to work on. It shares its schedule with
 * TrustNetworkProcessPeerEventsCronBean. A server that opted out of the trust networks skips it.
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
public class TrustNetworkDistributePeerEventsCronBean extends AbstractExecuteCronBean {

    private final LoadConfigService loadConfigService;

    @Override
    public boolean isEnabled() {
        return !loadConfigService.loadValueBooleanPrimitive(TrustNetworkRetryForwardingCronBean.OPTED_OUT);
    }

    @Override
    public void doExecute() {
        log.debug("No peer events wait for distribution: PeerEventPublisher sends each one when it occurs");
    }
}
