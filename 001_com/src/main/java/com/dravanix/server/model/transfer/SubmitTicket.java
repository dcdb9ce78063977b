/*
 * An upload ticket of a submission through a submit box, stored in the upload ticket table with
 * its own discriminator and the submit box it was created for (column SUBMITBOX_ID). Resetting it
 * forgets the bytes, files and folders the upload committed, so the sender can start again.
 */
package com.dravanix.server.model.transfer;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISubmitBox;
import com.dravanix.model.IUser;
import com.dravanix.model.transfer.ISubmitTicket;
import com.dravanix.server.model.SubmitBox;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Entity
@DiscriminatorValue("SubmitTicket")
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class SubmitTicket extends UploadTicket implements ISubmitTicket {

    private static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = SubmitBox.class, fetch = FetchType.LAZY)
    private ISubmitBox submitBox;

    /**
     * The sender is set once the submitting user is known, after the ticket was created.
     */
    public SubmitTicket(long commitThreshold) {
        super(commitThreshold, null);
    }

    @Override
    public void setSender(IUser sender) {
        super.setSender(sender);
    }

    @Override
    public void reset() {
        setBytesCommitted(0);
        setAuthorizedContentLength(-1);
        getFileUuids().clear();
        getCreatedFolderUuids().clear();
    }

    @Override
    public Class<? extends IEntity> getType() {
        return SubmitTicket.class;
    }
}
