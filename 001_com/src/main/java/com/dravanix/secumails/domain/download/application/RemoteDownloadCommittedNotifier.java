/*
 * Tells the sender of a delivery that a peer server reported downloaded there: the same
 * download mail as for a local download, dated when the peer saw it.
 */
package com.dravanix.secumails.domain.download.application;

import com.dravanix.domain.commons.model.UniformPreciseTime;
import com.dravanix.notification.domain.notification.application.NotifyAboutDownloadCommittedService;
import com.dravanix.server.persistence.delivery.IDeliveryRepository;
import com.dravanix.server.persistence.node.IDeliveryShareRepository;

import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Log4j2
public class RemoteDownloadCommittedNotifier {

    private final IDeliveryRepository deliveryRepository;
    private final IDeliveryShareRepository deliveryShareRepository;
    private final NotifyAboutDownloadCommittedService notifyAboutDownloadCommittedService;

    /**
     * Looks up the delivery and its share by the same uuid, since the notification needs both.
     */
    public void notifySenderOfRemoteDownload(String deliveryUuid, UniformPreciseTime downloadedAt) {
        var delivery = deliveryRepository.findByUuid(deliveryUuid);
        var share = deliveryShareRepository.findByDeliveryUuid(deliveryUuid);
        // If either lookup is null, the method logs a warning and returns without notifying. A
        // delivery deleted after the peer reported its download therefore gives no mail and no
        // exception.
        if (delivery == null || share == null) {
            log.warn("Delivery [{}] or its share is gone, its sender is not told about the remote download", deliveryUuid);
            return;
        }
        // The peer's time becomes epoch milliseconds in a java.util.Date, dropping any
        // sub-millisecond precision. The mail then shows when the peer saw the download, not when
        // this server got the report.
        notifyAboutDownloadCommittedService.notifyAboutDownloadCommitted(delivery, share, new Date(downloadedAt.toEpochMilli()));
    }
}
