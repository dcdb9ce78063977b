/*
 * Spring Data JPA repository for FileNode entities that finds nodes by uuid, share, delivery or
 * ticket, and adds up their content lengths for storage-usage and report totals. Most queries
 * filter on the numeric state column against 3, 4 or 5, so the range in each method decides which
 * nodes count. Native report queries join NODE to itself: the file rows are picked by NODETYPE 1
 * and the share rows by other NODETYPE values. Two default methods build on the declared queries.
 * One splits a uuid list into dialect-sized chunks, and the other strips ids from paged
 * projections.
 */
package com.dravanix.server.persistence.node;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.server.model.FileNode;
import com.dravanix.server.model.projection.FileNodeMetaData;
import com.dravanix.server.persistence.DialectInformationHelper;
import com.dravanix.server.persistence.IdAndUuid;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections4.ListUtils;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.NativeQuery;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

public interface IFileNodeRepository extends JpaRepository<FileNode, Long> {
    /**
     * Kept as a String constant because annotation attribute values must be compile-time
     * constants. The report queries pass it as the org.hibernate.timeout hint, read as seconds.
     */
    String REPORT_QUERY_TIMEOUT_SECONDS = "30";

    long countByShareId(Long shareId);
    
    /**
     * Adds up contentLength of the listed uuids whose state is below completedState. coalesce
     * turns the null sum of an empty match into 0.
     */
    @Query(
        "select coalesce(sum(f.contentLength), 0) from FileNode f where f.uuid IN :fileUuids and f.state < :completedState"
    )
    Long countContentLengthLeftToTransferForTicket(List<String> fileUuids, @Param("completedState") int completedState);

    /**
     * Counts file rows (NODETYPE 1, STATE at least 3) whose CREATEDDATE lies in the inclusive
     * range start to end and whose share row has NODETYPE 4, 5 or 6. Both sides are narrowed in
     * subqueries before the join. The count comes back as BigInteger because the native result
     * type is left to the driver.
     */
    @NativeQuery(
        "select coalesce(count(node.UUID), 0)" +
            " from (" +
            "select UUID, SHAREID from NODE where :start <= CREATEDDATE and :end >= CREATEDDATE and 3<= STATE and 1= NODETYPE" +
            " ) as node" +
            " inner join (select ID from NODE where NODETYPE in (4, 5, 6)) as share on node.SHAREID = share.ID"
    )
    @QueryHints(value = @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS))
    BigInteger countByTimeframeAndInDeliveriesAndNoAudit(
        @Param("start") long start,
        @Param("end") long end);

    /**
     * Same count as the two-argument overload, limited further to share rows whose SECURITYLEVEL
     * equals securityLevel.
     */
    @NativeQuery(
        "select coalesce(count(node.UUID), 0)" +
            " from (" +
            "select UUID, SHAREID from NODE where :start <= CREATEDDATE and :end >= CREATEDDATE and 3<=STATE and 1=NODETYPE" +
            " ) as node" +
            " inner join (select ID from NODE where :securityLevel = SECURITYLEVEL and (NODETYPE in (4, 5, 6))) as share" +
            " on node.SHAREID=share.ID"
    )
    @QueryHints(value = @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS))
    BigInteger countByTimeframeAndInDeliveriesAndNoAudit(
        @Param("start") long start,
        @Param("end") long end,
        int securityLevel);

    /**
     * Same file-row filter as the delivery count, but only shares with NODETYPE 5 qualify.
     */
    @NativeQuery(
        "select coalesce(count(fileNode.UUID), 0)" +
            " from (" +
            "select SHAREID, UUID from NODE where :start <= CREATEDDATE and :end >= CREATEDDATE and 3 <=STATE and 1= NODETYPE" +
            ") as fileNode" +
            " inner join (select ID from NODE where 5= NODETYPE) as submitShare on fileNode.SHAREID=submitShare.ID"
    )
    @QueryHints(value = @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS))
    BigInteger countByTimeframeAndInSubmitDeliveriesAndNoAudit(
        @Param("start") long start,
        @Param("end") long end);

    /**
     * Derived delete that returns how many rows matched the uuid, so 0 means nothing was removed.
     */
    @Modifying
    int deleteByUuid(String uuid);

    /**
     * Picks nodes with state 3 or 4 whose share has a positive expirationPeriod and was created
     * before timestamp minus that period. For example, timestamp 1000 with period 300 matches
     * shares created before 700. A Slice skips the total count query, and callers advance through
     * results with the Pageable.
     */
    @Query("select node from FileNode node inner join Share share on node.shareId = share.id" +
        " where share.expirationPeriod > 0" +
        " and (share.createdDate < :timestamp - share.expirationPeriod)" +
        " and node.state >= 3" +
        " and node.state < 5"
    )
    Slice<IFileNode> findAllByCompletedAndNotExpiredFileNodesFromExpiredShares(Pageable pageable, long timestamp);

    /**
     * The entity graph loads segmentList together with the nodes. The type() checks limit the
     * joined share to the three listed subtypes.
     */
    @EntityGraph(attributePaths = { "segmentList" })
    @Query("select node from FileNode as node" +
        " inner join DeliveryShare as deliveryShare" +
        " on node.shareId = deliveryShare.id" +
        " where deliveryShare.uuid = :deliveryShareOrSubmitShareOrSecuFormShareUuid" +
        " and (type(deliveryShare) = DeliveryShare" +
        " or type(deliveryShare) = SubmitShare" +
        " or type(deliveryShare) = SecuFormShare)")
    List<IFileNode> findAllByDeliveryShareOrSubmitShareOrSecuFormShareUuid(String deliveryShareOrSubmitShareOrSecuFormShareUuid);

    /**
     * Count counterpart of the previous query with the same join and type filter, and no fetch
     * graph because only the number is needed.
     */
    @Query("select count(node) from FileNode as node" +
        " inner join DeliveryShare as deliveryShare" +
        " on node.shareId = deliveryShare.id" +
        " where deliveryShare.uuid = :deliveryShareOrSubmitShareOrSecuFormShareUuid" +
        " and (type(deliveryShare) = DeliveryShare" +
        " or type(deliveryShare) = SubmitShare" +
        " or type(deliveryShare) = SecuFormShare)")
    long countByDeliveryShareOrSubmitShareOrSecuFormShareUuid(String deliveryShareOrSubmitShareOrSecuFormShareUuid);

    /**
     * A node qualifies when the deliveries collection of its share contains a delivery with the
     * given uuid.
     */
    @Query("select node from FileNode node inner join Share share on node.shareId = share.id inner join share.deliveries as delivery where delivery.uuid = :deliveryUuid")
    List<IFileNode> findAllByDeliveryUuid(@Param("deliveryUuid") String deliveryUuid);

    /**
     * Same join as findAllByDeliveryUuid, returning the row count as an int.
     */
    @Query("select count(*) from FileNode node inner join Share share on node.shareId = share.id inner join share.deliveries as delivery where delivery.uuid = :deliveryUuid")
    int countByDeliveryUuid(@Param("deliveryUuid") String deliveryUuid);

    /**
     * Only nodes whose contentLength is exactly 0 and whose uuid is in the ticket's fileUuids
     * collection are returned.
     */
    @Query("""
        select node from FileNode node
        where node.contentLength = 0
          and node.uuid in (
            select uuid
            from DownloadTicket ticket
            join ticket.fileUuids uuid
            where ticket.uuid = :ticketUuid
          )
        """)
    List<IFileNode> findAllByDownloadTicketUuidAndEmpty(String ticketUuid);

    /**
     * Results are ordered by ascending id. findTopByFileIdOrderByIdDesc reads the other end of the
     * same ordering.
     */
    List<FileNode> findAllByFileIdOrderByIdAsc(UUID fileId);

    /**
     * distinct removes repeated rows in the query, and the Set return type collapses any remaining
     * equal entities.
     */
    @Query("select distinct fileNode from FileNode fileNode where fileNode.shareId = :shareId")
    Set<IFileNode> findAllByShareId(long shareId);

    /**
     * Matches nodes of any share in the list, and the Set return type merges equal entities.
     */
    @Query("select fileNode from FileNode fileNode where fileNode.shareId in :shareIds")
    Set<IFileNode> findAllByShareIds(List<Long> shareIds);

    /**
     * The constructor expression builds one FileNodeTransferLength per node uuid, holding the sum
     * of its segments' transferLength. The inner join leaves out nodes that have no segments.
     */
    @Query("select new com.dravanix.server.persistence.node.FileNodeTransferLength(fileNode.uuid, sum(segment.transferLength)) from FileNode fileNode join fileNode.segmentList segment where fileNode.shareId in :shareIds" +
        " group by fileNode.uuid")
    List<FileNodeTransferLength> sumTransferLengthByShareIds(List<Long> shareIds);

    /**
     * The <> 3 test keeps nodes whose state is below 3 and nodes whose state is above 3.
     */
    @Query("select node from FileNode node inner join Share share on node.shareId = share.id" +
        "  where share.uuid = :shareUuid and node.state <> 3"
    )
    List<IFileNode> findAllByShareUuidAndStateNotCompleted(String shareUuid);

    Optional<FileNode> findByName(String name);

    /**
     * The cacheable hint lets Hibernate's query cache answer repeat lookups when that cache is
     * enabled. A single-entity return yields null when no node matches.
     */
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    IFileNode findByUuid(String uuid);

    /**
     * PESSIMISTIC_WRITE takes a row lock that lasts until the surrounding transaction ends. Other
     * lockers wait up to 10000 milliseconds, the value of the lock timeout hint.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select f from FileNode f where f.uuid = :uuid")
    @QueryHints({ @QueryHint(name = "jakarta.persistence.lock.timeout", value = "10000") })
    IFileNode findByUuidForUpdate(String uuid);

    /**
     * LEFT JOIN FETCH loads segments in the same statement and still returns a node that has none.
     */
    @Query("select fileNode from FileNode fileNode LEFT JOIN FETCH fileNode.segmentList where fileNode.uuid = :uuid")
    IFileNode findByUuidWithSegments(String uuid);

    /**
     * Derived IN query. Nodes whose uuids are not found are simply missing from the result.
     */
    List<IFileNode> findAllByUuidIn(Collection<String> uuids);

    /**
     * Returns the FileNodeMetaData projection instead of the full entity.
     */
    FileNodeMetaData findFileNodeMetaDataByUuid(String uuid);

    /**
     * Pages id and uuid pairs of state-3 nodes in shares with securityLevel of at least 20 where
     * the given member holds a membership.
     */
    @Query("select new com.dravanix.server.persistence.IdAndUuid(fileNode.id,fileNode.uuid) from FileNode fileNode inner join Share share on share.id = fileNode.shareId inner join share.shareMemberships as m where share.securityLevel >= 20 and m.shareMember.uuid = :shareMemberUuid and fileNode.state = 3 and type(share) != 5")
    List<IdAndUuid> findIdsAndUuidsOfEncryptedFileNodesForShareMember(
        String shareMemberUuid,
        Pageable pageable
    );

    /**
     * Only nodes with state below 3 from the given uuids are returned.
     */
    @Query("select distinct fileNode from FileNode fileNode where fileNode.uuid in :uuids and fileNode.state < 3")
    Set<IFileNode> findSelectedIncomplete(List<String> uuids);

    /**
     * Splits the uuids into sublists no longer than the dialect's IN-list limit, runs one query
     * per sublist and merges the results into one set. For example, 2500 uuids with a limit of
     * 1000 give three queries of 1000, 1000 and 500. An empty list produces no chunks and an empty
     * set.
     */
    default Set<IFileNode> findSelectedIncompleteWithChunks(List<String> uuids) {
        final Set<IFileNode> result = new HashSet<>();
        final List<List<String>> chunks = ListUtils.partition(uuids, DialectInformationHelper.getInExpressionCountLimit());

        for (final List<String> chunk : chunks) {
            result.addAll(findSelectedIncomplete(chunk));
        }

        return result;
    }

    /**
     * Adds up nodes with state below 4, excluding SecuRoom nodes.
     */
    @Query("select coalesce(sum(fileNode.contentLength), 0) from FileNode fileNode where fileNode.state < 4 and fileNode.isSecuRoomNode = false")
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    long findSpaceUsedByNotYetDeletionStartedState();

    /**
     * Counts only state-3 nodes outside SecuRooms.
     */
    @Query("select coalesce(sum(node.contentLength), 0) from FileNode node where node.state = 3 and node.isSecuRoomNode = false")
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    long findSpaceUsedByUploadedFiles();

    /**
     * Adds up nodes with state below 3 that already have a fileId, excluding SecuRoom nodes.
     */
    @Query("select coalesce(sum(node.contentLength), 0) from FileNode node where node.state < 3 and node.fileId is not null and node.isSecuRoomNode = false")
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    long findSpaceReservedByPendingStorageUploads();

    /**
     * Same reservation sum as the previous query, restricted to nodes created by userUuid.
     */
    @Query("select coalesce(sum(node.contentLength), 0) from FileNode node where node.state < 3 and node.fileId is not null and node.createdBy = :userUuid and node.isSecuRoomNode = false")
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    long findSpaceReservedByPendingStorageUploadsByUserUuid(String userUuid);

    /**
     * straight_join keeps the join order as written.
     */
    @NativeQuery("select coalesce(sum(fileNode.CONTENTLENGTH), 0) from NODE fileNode" +
        " straight_join NODE share on share.ID = fileNode.SHAREID" +
        " straight_join SHAREMEMBERSHIP owner on owner.ID = share.OWNER_ID" +
        " straight_join USER shareMember on shareMember.ID = owner.SHAREMEMBER_ID" +
        " where fileNode.NODETYPE = 1 and fileNode.STATE < 3 and fileNode.FILEID is not null and fileNode.ISSECUROOMNODE = false" +
        " and (fileNode.CREATEDBY is null or fileNode.CREATEDBY <> :ownerUuid)" +
        " and shareMember.UUID = :ownerUuid")
    long findSpaceReservedByOthersPendingStorageUploadsInSharesOwnedBy(String ownerUuid);

    /**
     * Per-creator version of the sum of nodes with state below 4.
     */
    @Query("select coalesce(sum(node.contentLength), 0) from FileNode node where node.state < 4 and node.createdBy = :userUuid and node.isSecuRoomNode = false")
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    long findSpaceUsedByUserUuid(String userUuid);

    /**
     * Joins user to membership, membership to owned shares with NODETYPE 3 to 6, and those shares
     * to their file rows. It then adds up the file rows with STATE 3 outside SecuRooms.
     */
    @NativeQuery("select coalesce(sum(fileNode.CONTENTLENGTH), 0) from USER shareMember" +
        " straight_join SHAREMEMBERSHIP owner on owner.SHAREMEMBER_ID = shareMember.ID" +
        " straight_join NODE share on share.OWNER_ID = owner.ID" +
        " straight_join NODE fileNode on fileNode.SHAREID = share.ID" +
        " where shareMember.UUID = :userUuid and share.NODETYPE in (3, 4, 5, 6) and fileNode.NODETYPE = 1 and fileNode.STATE = 3 and fileNode.ISSECUROOMNODE = false")
    long findSpaceUsedByUserUuidAndCompletedFiles(String userUuid);

    /**
     * Global SecuRoom total for state-3 nodes. This query carries no cacheable hint.
     */
    @Query("select coalesce(sum(node.contentLength), 0) from FileNode node where node.state = 3 and node.isSecuRoomNode = true")
    long findSpaceUsedInSecuRooms();

    /**
     * Per-creator version of the SecuRoom total.
     */
    @Query("select coalesce(sum(node.contentLength), 0) from FileNode node where node.state = 3 and node.createdBy = :userUuid and node.isSecuRoomNode = true")
    @QueryHints(@QueryHint(name = "org.hibernate.cacheable", value = "true"))
    long findSpaceUsedInSecuRoomsByUserUuid(String userUuid);

    /**
     * Returns the node with the highest id for the fileId, or an empty Optional when there is
     * none.
     */
    Optional<FileNode> findTopByFileIdOrderByIdDesc(UUID fileId);

    /**
     * Keeps the paging and filters of the id-and-uuid query and returns only the uuids, in the
     * same order.
     */
    default List<String> findUuidsOfEncryptedFileNodesForShareMember(
        String shareMemberUuid,
        Pageable pageable
    ) {
        return findIdsAndUuidsOfEncryptedFileNodesForShareMember(shareMemberUuid, pageable)
            .stream()
            .map(IdAndUuid::getUuid)
            .toList();
    }

    /**
     * Adds up CONTENTLENGTH over the same file and share rows that
     * countByTimeframeAndInDeliveriesAndNoAudit counts.
     */
    @NativeQuery(
        "select coalesce(sum(fileNode.CONTENTLENGTH), 0)" +
            " from (" +
            "select CONTENTLENGTH, SHAREID, UUID from NODE where :start <= CREATEDDATE and :end >= CREATEDDATE and 3<= STATE and 1= NODETYPE" +
            ") as fileNode" +
            " inner join (select ID from NODE where NODETYPE in (4, 5, 6)) as share on fileNode.SHAREID = share.ID"
    )
    @QueryHints(value = @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS))
    BigDecimal sumBySizeInDeliveryAndNoAudit(
        @Param("start") long start,
        @Param("end") long end);

    /**
     * Security-level variant of the size sum, matching SECURITYLEVEL on the share subquery.
     */
    @NativeQuery(
        "select coalesce(sum(fileNode.CONTENTLENGTH), 0)" +
            " from (" +
            "select CONTENTLENGTH, SHAREID, UUID from NODE where :start <= CREATEDDATE and :end >= CREATEDDATE and 3 <= STATE and 1= NODETYPE " +
            ") as fileNode" +
            " inner join (select ID, UUID from NODE where :securityLevel = SECURITYLEVEL and NODETYPE in (4, 5, 6)) as share" +
            " on fileNode.SHAREID = share.ID"
    )
    @QueryHints(value = @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS))
    BigDecimal sumBySizeInDeliveryAndNoAudit(
        @Param("start") long start,
        @Param("end") long end,
        int securityLevel);

    /**
     * Adds up files in the range whose share row has NODETYPE 3. This query has no report timeout
     * hint.
     */
    @NativeQuery(
        "select coalesce(sum(fileNode.CONTENTLENGTH), 0)" +
            " from (" +
            "select UUID, SHAREID, CONTENTLENGTH from NODE where 1= NODETYPE and 3<= STATE and :start <= CREATEDDATE and :end >= CREATEDDATE" +
            ") as fileNode" +
            " inner join (select ID from NODE where 3= NODETYPE) as share on fileNode.SHAREID = share.ID"
    )
    BigDecimal sumBySizeInShare(@Param("start") long start, @Param("end") long end);

    /**
     * Size sum limited to shares with NODETYPE 5, matching
     * countByTimeframeAndInSubmitDeliveriesAndNoAudit.
     */
    @NativeQuery(
        "select coalesce(sum(fileNode.CONTENTLENGTH), 0)" +
            " from (" +
            "select CONTENTLENGTH, SHAREID, UUID from NODE where :start <= CREATEDDATE and :end >= CREATEDDATE and 3<=STATE and 1=NODETYPE" +
            ") as fileNode" +
            " inner join (select ID from NODE where 5= NODETYPE) as share on fileNode.SHAREID=share.ID"
    )
    @QueryHints(value = @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS))
    BigDecimal sumBySizeInSubmitDeliveriesAndNoAudit(@Param("start") long start, @Param("end") long end);

    /**
     * There is no distinct, so a node whose share belongs to several of the listed deliveries
     * appears once for each of them.
     */
    @Query("SELECT fileNode FROM FileNode fileNode JOIN DeliveryShare ds ON fileNode.shareId = ds.id JOIN ds.deliveries d WHERE d IN :deliveries")
    List<FileNode> findAllOfDeliveries(List<IDelivery> deliveries);

}
