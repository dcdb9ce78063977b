/*
 * A ticket for uploading files by a user (column SENDER_ID) into a share (column RECIPIENT_ID, a
 * NODE row), into the folder named as target. It remembers the files and folders the upload
 * created, so an unfinished upload can be removed again. Submissions through a submit box are
 * upload tickets of their own kind in the same table.
 */
package com.dravanix.server.model.transfer;

import com.dravanix.model.IEntity;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.model.Share;
import com.dravanix.server.model.User;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "ticketType", length = 31)
@DiscriminatorValue("UploadTicket")
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@Setter
public class UploadTicket extends TransferTicket implements IUploadTicket {

    private static final long serialVersionUID = 1L;

    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private ISender sender;

    @ManyToOne(targetEntity = Share.class, fetch = FetchType.LAZY)
    private IShare recipient;

    @Column(length = 36)
    private String targetFolderUuid;

    @Setter(AccessLevel.NONE)
    @ElementCollection(fetch = FetchType.EAGER)
    @OrderColumn
    @Column(length = 36)
    private List<String> createdFolderUuids = new ArrayList<>();

    public UploadTicket(long commitThreshold, ISender sender) {
        super(commitThreshold);
        this.sender = sender;
    }

    @Override
    public Class<? extends IEntity> getType() {
        return UploadTicket.class;
    }
}
