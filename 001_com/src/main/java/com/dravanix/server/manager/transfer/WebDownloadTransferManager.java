/*
 * The download transfer as the browser download (WebDownloadManagerImpl) drives it. It hands every
 * step to the download transfer manager, so a browser download's segment cache lives in the same
 * pool as every other download's, and the download manager's clean-up of a ticket (which removes
 * the cache from that pool) covers browser downloads too.
 */
package com.dravanix.server.manager.transfer;

import com.dravanix.exception.transfer.TransferCacheLockedException;
import com.dravanix.exception.transfer.TransferException;
import com.dravanix.model.ISegment;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component("webDownloadTransferManager")
public class WebDownloadTransferManager implements IWebDownloadTransferManager {

    private final IDownloadTransferManager downloadTransferManager;

    public WebDownloadTransferManager(@Qualifier("downloadTransferManager") IDownloadTransferManager downloadTransferManager) {
        this.downloadTransferManager = downloadTransferManager;
    }

    @Override
    public void resumeTransferTicket(String transferTicketUuid) throws TransferException {
        downloadTransferManager.resumeTransferTicket(transferTicketUuid);
    }

    @Override
    public void commitTransfer(String transferTicketUuid) throws TransferException {
        downloadTransferManager.commitTransfer(transferTicketUuid);
    }

    @Override
    public List<ISegment> getTransferSegments(String transferTicketUuid) throws TransferCacheLockedException {
        return downloadTransferManager.getTransferSegments(transferTicketUuid);
    }

    @Override
    public void commitSegmentDownload(String transferTicketUuid, Map<String, String> segmentUuidTransferHashMapping)
            throws TransferException {
        downloadTransferManager.commitSegmentDownload(transferTicketUuid, segmentUuidTransferHashMapping);
    }
}
