/*
 * A delivery with what its views show beside it: the summary of the share it belongs to, the
 * state of the membership in that share of its recipient (of its sender for the sender's own
 * delivery; null when there is none) and the download tickets that completed for it. Its total
 * size is the share's.
 */
package com.dravanix.server.info;

import com.dravanix.info.IDeliveryInfo;
import com.dravanix.info.IShareInfo;
import com.dravanix.model.IDelivery;
import com.dravanix.model.transfer.IDownloadTicket;

import java.util.List;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DeliveryInfo implements IDeliveryInfo {

    private final IDelivery delivery;

    private final IShareInfo shareInfo;

    private final Integer membershipState;

    private final List<IDownloadTicket> downloadTickets;

    @Override
    public long getTotalSize() {
        return shareInfo.getTotalSize();
    }
}
