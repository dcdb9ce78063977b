/*
 * Spring Data JPA repository for upload tickets, submit tickets included, since they share the
 * table. Besides lookups by uuid, creator, file and target folder it adds up the authorized
 * lengths of uploads that are still under way, which the quota checks count as used space:
 * authorized tickets (state 8) not yet started, and tickets past authorization but not yet
 * transferred (state above 8 and below 20). Lengths of -1 (not settled) never count.
 */
package com.dravanix.server.persistence.ticket;

import com.dravanix.model.IShare;
import com.dravanix.model.transfer.IUploadTicket;
import com.dravanix.server.model.transfer.UploadTicket;

import jakarta.persistence.QueryHint;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Limit;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

public interface IUploadTicketRepository extends JpaRepository<UploadTicket, Long> {

    /**
     * No matching ticket gives null.
     */
    @QueryHints(value = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
    IUploadTicket findByUuid(String uuid);

    List<IUploadTicket> findAllByCreatedBy(String createdBy);

    List<IUploadTicket> findAllByTargetFolderUuidAndStateLessThan(String targetFolderUuid, int state);

    /**
     * Null when no ticket targets the folder; of several, the one the database returns first.
     */
    IUploadTicket findFirstByTargetFolderUuid(String targetFolderUuid);

    /**
     * The ticket whose file uuid list holds the uuid, or null. A file node belongs to one upload.
     */
    @Query("select u from UploadTicket u where :fileNodeUuid member of u.fileUuids")
    IUploadTicket findByFileUuidsContained(String fileNodeUuid);

    /**
     * Bulk delete in the database; tickets already loaded are not updated. Returns the number of
     * removed tickets.
     */
    @Modifying
    @Query("delete from UploadTicket u where u.recipient = :recipient")
    int deleteAllByRecipient(IShare recipient);

    /**
     * Committed upload tickets (state 30 or more), submit tickets excepted, committed before the
     * cutoff; a ticket committed without a commit date counts from its creation.
     */
    @Query("select u from UploadTicket u where type(u) = UploadTicket and u.state >= 30"
            + " and (u.commitDate < :committedBefore or (u.commitDate is null and u.createdDate < :createdBefore))")
    List<UploadTicket> findCommittedBefore(Date committedBefore, long createdBefore, Limit limit);

    /**
     * System-wide bytes of authorized uploads that are not transferred yet, started or not
     * (state 8 up to, not including, 20).
     */
    @Query("select coalesce(sum(u.authorizedContentLength), 0) from UploadTicket u where u.state >= 8 and u.state < 20 and u.authorizedContentLength > -1")
    long sumAuthorizedContentLengthByNotYetTransferred();

    /**
     * System-wide bytes of authorized uploads that have not started (state 8).
     */
    @Query("select coalesce(sum(u.authorizedContentLength), 0) from UploadTicket u where u.state = 8 and u.authorizedContentLength > -1")
    long sumAuthorizedContentLengthByNotYetTransferredUploads();

    /**
     * System-wide bytes of uploads past authorization and not yet transferred (state above 8 and
     * below 20).
     */
    @Query("select coalesce(sum(u.authorizedContentLength), 0) from UploadTicket u where u.state > 8 and u.state < 20 and u.authorizedContentLength > -1")
    long sumAuthorizedContentLengthByInProgressUploads();

    /**
     * Bytes of authorized, not yet started uploads (state 8) that the user sends.
     */
    @Query("select coalesce(sum(u.authorizedContentLength), 0) from UploadTicket u join u.sender sender where sender.uuid = :userUuid and u.state = 8 and u.authorizedContentLength > -1")
    long sumAuthorizedContentLengthByUserUuidNotYetTransferredUploadsAndAuthorized(String userUuid);

    /**
     * Bytes of uploads in progress (state above 8 and below 20) into plain shares the user is a
     * member of, whoever sends them: incoming data takes up the receiving user's space.
     */
    @Query("select coalesce(sum(u.authorizedContentLength), 0) from UploadTicket u join u.recipient share join share.shareMemberships membership join membership.shareMember member"
            + " where type(share) = Share and member.uuid = :userUuid and u.state > 8 and u.state < 20 and u.authorizedContentLength > -1")
    long sumAuthorizedContentLengthByUserUuidAndInProgressUploads(String userUuid);
}
