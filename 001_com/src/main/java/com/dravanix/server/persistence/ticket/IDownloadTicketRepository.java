/*
 * Spring Data JPA repository for download tickets. It pairs bulk JPQL deletes, which never load
 * entities, with lookups by delivery, recipient, file and calling agent. Several lookups use the
 * cutoff state < 30 for uncommitted tickets. The state-bounded delete and the derived find by
 * delivery use the opposite bound, state >= the value passed in.
 */
package com.dravanix.server.persistence.ticket;

import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;
import com.dravanix.model.transfer.IDownloadTicket;
import com.dravanix.server.model.transfer.DownloadTicket;

import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface IDownloadTicketRepository extends JpaRepository<DownloadTicket,Long> {

    /**
     * Runs as a bulk delete in the database, so tickets already loaded in the persistence context
     * are not updated; the returned int is the number of removed rows.
     */
    @Modifying
    @Query("delete from DownloadTicket d where d.deliveryUuid = :deliveryUuid and d.state >= :minimumState")
    int deleteAllByDeliveryUuidAndStateGreaterThanEqual(String deliveryUuid, int minimumState);


    @Modifying
    @Query("delete from DownloadTicket d where d.sender = :sender")
    int deleteAllBySender(ISender sender);

    @Modifying
    @Query("delete from DownloadTicket d where d.recipient = :recipient")
    int deleteAllByRecipient(IRecipient recipient);

    /**
     * Removes one ticket by uuid without fetching it first; returns 0 when no ticket has that
     * uuid.
     */
    @Modifying
    @Query("delete from DownloadTicket d where d.uuid = :uuid")
    int deleteWithoutLoading(String uuid);

    /**
     * The result is marked cacheable for Hibernate's query cache; no matching ticket gives null.
     */
    @QueryHints(value = @QueryHint(name = "org.hibernate.cacheable", value = "true"))
    IDownloadTicket findByUuid(final String uuid);
    List<IDownloadTicket> findAllByCreatedBy(String createdBy);
    List<IDownloadTicket> findAllByDeliveryUuidAndStateGreaterThanEqual(String deliveryUuid, int state);

    /**
     * Tickets below the given state that were created before the given time (epoch milliseconds).
     */
    List<IDownloadTicket> findAllByStateLessThanAndCreatedDateLessThan(int state, Long createdDate);

    /**
     * Joins the ticket's file uuid collection, so a ticket matches when any of its files is the
     * given node; oldest ticket comes first.
     */
    @Query("select d from DownloadTicket d inner join d.recipient recipient inner join d.fileUuids f where f = :fileNodeUuid and recipient.uuid = :recipientUuid and d.state < 30 order by d.id asc")
    List<IDownloadTicket> findByFileNodeUuidAndRecipientUuidAndNotCommitted(
            String fileNodeUuid, String recipientUuid);

    /**
     * Returns uncommitted {@link DownloadTicket}s for the given delivery, ordered by id.
     * "Uncommitted" means state is <30.
     * @return uncommitted {@link DownloadTicket}s for the given deliveryUuid ordered ascending by id
     */
    @Query("select d from DownloadTicket d where d.deliveryUuid = :deliveryUuid and d.state < 30 order by d.id asc")
    List<IDownloadTicket> findByDeliveryUuidAndUncommittedOrderedById(String deliveryUuid);

    /**
     * Same uncommitted cut as the ordered variant, narrowed to one calling agent and returned as
     * an unordered set.
     */
    @Query("select d from DownloadTicket d where d.deliveryUuid = :deliveryUuid and d.callingAgent = :callingAgent and d.state < 30")
    Set<IDownloadTicket> findByDeliveryUuidAndCallingAgentAndUncommitted(String deliveryUuid, String callingAgent);

    /**
     * Resolves the ticket's file uuids to FileNode names through a subquery; uuids with no
     * FileNode row yield no name, and the order of names is unspecified.
     */
    @Query("""
            select fn.name
            from FileNode fn
            where fn.uuid in (
                select fuuid
                from DownloadTicket dt
                join dt.fileUuids fuuid
                where dt.uuid = :downloadTicketUuid
            )
            """)
    List<String> findFilenamesByDownloadTicketUuid(@Param("downloadTicketUuid") String downloadTicketUuid);
}
