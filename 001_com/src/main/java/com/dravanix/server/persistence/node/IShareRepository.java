/*
 * Spring Data JPA repository for shares (delivery, submit and form shares included). A node
 * belongs to the share whose id is its shareId; a membership is active in state 30, and file nodes
 * in state 4 and above are gone. Downloads count when a download ticket of the recipient that
 * lists the file reached the transferred state (20).
 */
package com.dravanix.server.persistence.node;

import com.dravanix.model.IShare;
import com.dravanix.server.manager.share.ShareSizeProjection;
import com.dravanix.server.model.Share;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface IShareRepository extends JpaRepository<Share, Long> {

    /**
     * No matching share gives null.
     */
    IShare findByUuid(String uuid);

    /**
     * The share with the given id (a share's shareId is its own id), or null.
     */
    IShare findByShareId(Long shareId);

    @Query("select share from Share share, Node node where node.uuid = :nodeUuid and share.id = node.shareId")
    IShare findByNodeUuid(String nodeUuid);

    @Query("select share from Share share, Folder folder where folder.uuid = :folderUuid and share.id = folder.shareId")
    IShare findByFolderUuid(String folderUuid);

    @Query("select share from Share share join share.shareMemberships membership"
            + " where membership.shareMember.uuid = :userUuid and membership.isOwner = true")
    List<Share> findAllByUserUuidAndIsOwnerTrue(String userUuid);

    @Query("select coalesce(sum(file.contentLength), 0) from FileNode file where file.shareId = :shareId and file.state < 4")
    long findTotalSize(Long shareId);

    /**
     * One row per share that has files.
     */
    @Query("select file.shareId as shareId, sum(file.contentLength) as totalSize from FileNode file"
            + " where file.shareId in :shareIds and file.state < 4 group by file.shareId")
    List<ShareSizeProjection> findTotalSizes(Collection<Long> shareIds);

    @Query("select exists (select 1 from Share share join share.owner owner"
            + " where lower(share.name) = :shareName and owner.shareMember.uuid = :userUuid)")
    boolean isOwnerOfShareByShareNameAndUserUuid(String shareName, String userUuid);

    @Query("select exists (select 1 from Node node, ShareMembership membership"
            + " where node.uuid = :nodeUuid and membership.share.id = node.shareId and membership.shareMember.uuid = :userUuid)")
    boolean isMemberOfShareByNodeUuidAndUserUuid(String nodeUuid, String userUuid);

    @Query("select exists (select 1 from Node node, ShareMembership membership"
            + " where node.uuid = :nodeUuid and membership.share.id = node.shareId and membership.shareMember.uuid = :userUuid"
            + " and membership.state = 30)")
    boolean isActivatedMemberOfShareByNodeUuidAndUserUuid(String nodeUuid, String userUuid);

    /**
     * True when every present file of the share is listed in a transferred download ticket of the
     * recipient (so also for a share without files).
     */
    @Query("select not exists (select 1 from FileNode file where file.shareId = :shareId and file.state < 4"
            + " and not exists (select 1 from DownloadTicket ticket join ticket.fileUuids fileUuid"
            + " where ticket.recipient.uuid = :recipientUuid and ticket.state >= 20 and fileUuid = file.uuid))")
    boolean hasDownloadedAllFilesByRecipientUuidAndShareId(String recipientUuid, Long shareId);
}
