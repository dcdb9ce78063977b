/*
 * Common state of upload and download tickets, mapped into each ticket's own table: the files
 * the transfer moves (in order), its state from created (5) through authorized (8) and
 * transferred (20) to committed (30), the bytes authorized and committed, and when the transfer
 * was committed. Sender and recipient are mapped by the ticket kinds, because a download is sent
 * by a share to a user and an upload by a user to a share.
 */
package com.dravanix.server.model.transfer;

import com.dravanix.model.transfer.ITransferTicket;
import com.dravanix.server.model.BaseEntity;

import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.FetchType;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@MappedSuperclass
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public abstract class TransferTicket extends BaseEntity implements ITransferTicket {

    private static final long serialVersionUID = 1L;

    /**
     * State of a ticket that was created but not authorized yet.
     */
    protected static final int STATE_CREATED = 5;

    /**
     * State of a ticket whose bytes are all transferred.
     */
    protected static final int STATE_TRANSFERRED = 20;

    private int state = STATE_CREATED;

    @Column(length = 36)
    private String createdBy;

    private Long createdDate = System.currentTimeMillis();

    @Temporal(TemporalType.TIMESTAMP)
    private Date commitDate;

    /**
     * The commit threshold the transfer layer created the ticket with.
     */
    private long commitThreshold;

    private int securityLevel;

    private String clientIdentifier;

    /**
     * Bytes the transfer may move, or -1 while that is not settled.
     */
    private long authorizedContentLength = -1;

    private long bytesCommitted;

    @Setter(AccessLevel.NONE)
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    @Column(length = 36)
    private List<String> fileUuids = new ArrayList<>();

    protected TransferTicket(long commitThreshold) {
        this.commitThreshold = commitThreshold;
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (TransferTicket ticket, TransferTicket other) -> Objects.equals(ticket.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
