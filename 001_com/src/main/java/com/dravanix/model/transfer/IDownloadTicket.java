/*
 * A ticket for downloading files of a share: it walks the files segment by segment and remembers
 * how far the download and its commits have come.
 */
package com.dravanix.model.transfer;

import com.dravanix.model.IFileNode;
import com.dravanix.model.ISegment;

import java.util.Date;

public interface IDownloadTicket extends ITransferTicket {

    /**
     * Adds a file to the download and plans its bytes.
     */
    void addFile(IFileNode file);

    /**
     * Counts a downloaded segment; once every planned byte is committed, the ticket is
     * transferred (state 20).
     */
    void commitTransferSegment(ISegment segment);

    long getPlannedContentLength();

    Date getCommitDate();

    String getDeliveryUuid();

    void setDeliveryUuid(String deliveryUuid);

    int getCurrentDownloadDeliverableIndex();

    void setCurrentDownloadDeliverableIndex(int currentDownloadDeliverableIndex);

    void setCurrentDownloadDeliverableUuid(String currentDownloadDeliverableUuid);

    int getCurrentDownloadSegmentIndex();

    void setCurrentDownloadSegmentIndex(int currentDownloadSegmentIndex);

    void setCurrentCommittedDeliverableIndex(int currentCommittedDeliverableIndex);

    void setCurrentCommittedSegmentIndex(int currentCommittedSegmentIndex);
}
