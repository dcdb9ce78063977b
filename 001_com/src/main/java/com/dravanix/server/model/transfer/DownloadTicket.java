/*
 * A ticket for downloading files of a share (column SENDER_ID, a NODE row) by a user (column
 * RECIPIENT_ID). Files are added with their lengths planned; the download walks them segment by
 * segment and keeps the position it reached and the position committed. Once every planned byte
 * is committed the ticket is transferred (state 20) and records the commit date. A download for a
 * delivery names the delivery by uuid; a caller that downloads for a partner names itself as
 * calling agent.
 */
package com.dravanix.server.model.transfer;

import com.dravanix.model.IEntity;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISegment;
import com.dravanix.model.IShare;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.model.Share;
import com.dravanix.server.model.User;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(indexes = @Index(name = "IDX_DOWNLOADTICKET_DELIVERYUUID", columnList = "deliveryUuid"))
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class DownloadTicket extends TransferTicket implements IDownloadTicket {

    private static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = Share.class, fetch = FetchType.LAZY)
    private IShare sender;

    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private IRecipient recipient;

    @Column(length = 36)
    private String deliveryUuid;

    private String callingAgent;

    @Setter(AccessLevel.NONE)
    private long plannedContentLength;

    /**
     * Position of the download: the file it is in and the last segment handed out from that file
     * (-1 before the first), so the walk starts at segment 0 of the first file.
     */
    private int currentDownloadDeliverableIndex;

    @Column(length = 36)
    private String currentDownloadDeliverableUuid;

    private int currentDownloadSegmentIndex = -1;

    /**
     * The download position up to which the transferred segments are committed.
     */
    private int currentCommittedDeliverableIndex;

    private int currentCommittedSegmentIndex = -1;

    public DownloadTicket(long commitThreshold, IRecipient recipient) {
        super(commitThreshold);
        this.recipient = recipient;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return DownloadTicket.class;
    }

    @Override
    public void addFile(IFileNode file) {
        getFileUuids().add(file.getUuid());
        plannedContentLength += file.getContentLength();
    }

    @Override
    public void commitTransferSegment(ISegment segment) {
        setBytesCommitted(getBytesCommitted() + segment.getContentLength());
        if (getState() < STATE_TRANSFERRED && getBytesCommitted() >= plannedContentLength) {
            closeTransfer();
        }
    }

    /**
     * Counts every planned byte as committed and closes the transfer, whatever was downloaded.
     */
    public void forceCommitAndCloseTicket() {
        setBytesCommitted(plannedContentLength);
        if (getState() < STATE_TRANSFERRED) {
            closeTransfer();
        }
    }

    private void closeTransfer() {
        setState(STATE_TRANSFERRED);
        setCommitDate(new Date());
    }
}
