/*
 * A delivery together with what its views need: the download tickets that completed for it and
 * the total size of the share it belongs to.
 */
package com.dravanix.info;

import com.dravanix.model.IDelivery;
import com.dravanix.model.transfer.IDownloadTicket;

import java.util.List;

public interface IDeliveryInfo {

    IDelivery getDelivery();

    /**
     * The download tickets of the delivery that reached the committed state.
     */
    List<IDownloadTicket> getDownloadTickets();

    /**
     * Total size of the delivery's share in bytes.
     */
    long getTotalSize();
}
