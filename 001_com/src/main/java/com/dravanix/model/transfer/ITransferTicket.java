/*
 * A ticket that carries one upload or download: the files it moves, who sends and who receives
 * them, and how many bytes are committed. Its state runs from created (5) through authorized (8)
 * and transferred (20) to committed (30).
 */
package com.dravanix.model.transfer;

import com.dravanix.model.ICreationAware;
import com.dravanix.model.IEntity;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;

import java.util.List;

public interface ITransferTicket extends IEntity, ICreationAware {

    int getState();

    void setState(int state);

    String getCreatedBy();

    ISender getSender();

    IRecipient getRecipient();

    /**
     * Uuids of the file nodes the ticket moves, in transfer order.
     */
    List<String> getFileUuids();

    long getBytesCommitted();

    /**
     * Bytes the transfer is allowed to move, or -1 while that is not settled.
     */
    long getAuthorizedContentLength();

    int getSecurityLevel();

    void setSecurityLevel(int securityLevel);

    void setClientIdentifier(String clientIdentifier);
}
