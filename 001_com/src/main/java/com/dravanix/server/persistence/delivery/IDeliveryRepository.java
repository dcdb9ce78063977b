/*
 * Spring Data JPA repository over Delivery entities keyed by a Long id, combining derived queries,
 * JPQL and native SQL counts. Lookups by delivery UUID, remote delivery UUID, share UUID or
 * download ticket serve single-delivery operations, and two of them take a pessimistic write lock
 * that lasts only as long as the caller's transaction. Report counts run as native SQL assembled
 * from the interface's string constants, and each is capped by a 30-second timeout hint. Paginated
 * listings and their counts apply group-based visibility filters. The default methods at the end
 * choose between an excluded-groups-only query and one that also applies included groups,
 * depending on whether the restricted-access set is empty.
 */
package com.dravanix.server.persistence.delivery;

import com.dravanix.model.IDelivery;
import com.dravanix.model.IFileNode;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;
import com.dravanix.model.IShare;
import com.dravanix.model.IUserGroup;
import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.server.info.DeliveryInfoReportEntity;
import com.dravanix.server.model.Delivery;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.SubmitShare;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.math.BigInteger;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.jspecify.annotations.Nullable;
import org.springframework.data.domain.Limit;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.NativeQuery;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;
import org.springframework.data.repository.query.Param;

/**
 * Spring Data generates the implementation. JpaSpecificationExecutor adds Specification-based
 * criteria queries alongside the annotated ones. Long is the entity id type that findById and the
 * id-returning queries below use.
 */
public interface IDeliveryRepository extends JpaRepository<Delivery, Long>,
        JpaSpecificationExecutor<Delivery> {

    /**
     * Kept as a String constant because annotation attributes must be compile-time constants. It
     * feeds the org.hibernate.timeout hint, which Hibernate reads in seconds, so every native
     * report count below is aborted after 30 seconds.
     */
    String REPORT_QUERY_TIMEOUT_SECONDS = "30";
    /**
     * Placed right after a numeric literal, so "10" + LESS_EQUAL_STATE yields "10<=STATE ",
     * meaning STATE is at least 10. The trailing space lets further clauses follow without running
     * into the column name.
     */
    String LESS_EQUAL_STATE = "<=STATE ";
    /**
     * Opens a derived table that is left unclosed. Callers append ") AS T", optionally after
     * AND_SECURITY_LEVEL, so the full text ends in "10<=STATE  and :securityLevel=SECURITYLEVEL )
     * AS T". Both timestamp bounds are inclusive, so a delivery created exactly at endTimestamp is
     * counted.
     */
    String COUNT_BY_TIMEFRAME = "select coalesce(count(UUID), 0) " +
            "from (select UUID " +
            "from DELIVERY " +
            "where :startTimestamp<=CREATEDDATE and :endTimestamp>=CREATEDDATE and 10" + LESS_EQUAL_STATE;
    /**
     * The surrounding spaces let it sit cleanly between an open subquery such as
     * COUNT_BY_TIMEFRAME or COUNT_DISTINCT_DELIVERY_RECIPIENTS_BY_TIMEFRAME and the closing ") AS
     * T". Because it goes inside the subquery, it filters DELIVERY rows before they are counted.
     */
    String AND_SECURITY_LEVEL = " and :securityLevel=SECURITYLEVEL ";
    /**
     * Leaves the DOWNLOADTICKET subquery open. Callers close it as ") as dlt" and inner join NODE
     * on SENDER_ID, which is why SENDER_ID is selected next to UUID. Only tickets with STATE 30 or
     * above created within the inclusive timeframe are counted.
     */
    String COUNT_NUMBER_OF_DELIVERY_DOWNLOADS = "select coalesce(count(dlt.UUID), 0) from (select UUID, SENDER_ID from DOWNLOADTICKET where :startTimestamp<=CREATEDDATE and " +
            ":endTimestamp>=CREATEDDATE and 30<=STATE";
    /**
     * Has the same open-subquery shape as COUNT_BY_TIMEFRAME. count(distinct RECIPIENT_ID) skips
     * null ids, so deliveries without a local recipient add nothing, and one recipient with five
     * deliveries in the window counts once.
     */
    String COUNT_DISTINCT_DELIVERY_RECIPIENTS_BY_TIMEFRAME = "select coalesce(count(distinct RECIPIENT_ID), 0) " +
            "from (select RECIPIENT_ID " +
            "from DELIVERY " +
            "where :startTimestamp<=CREATEDDATE and :endTimestamp>=CREATEDDATE and 10" + LESS_EQUAL_STATE;
    /**
     * Counts distinct recipients of all deliveries in a timeframe.
     * Uses COALESCE(u.address, remote_recipient_email) to identify recipients,
     * consistent with {@link #findReportEntitiesEventBased}.
     */
    String COUNT_DISTINCT_DELIVERY_RECIPIENTS_INCLUDING_REMOTE = "select coalesce(count(distinct COALESCE(u.ADDRESS, d.REMOTE_RECIPIENT_EMAIL)), 0) " +
            "from DELIVERY d " +
            "left join USER u on u.ID = d.RECIPIENT_ID " +
            "where :startTimestamp<=d.CREATEDDATE and :endTimestamp>=d.CREATEDDATE and 10<=d.STATE " +
            "and (d.RECIPIENT_ID is not null or d.REMOTE_RECIPIENT_EMAIL is not null)";
    /**
     * Same open-subquery shape, counting distinct CREATEDBY values among deliveries with STATE 10
     * or above. Callers must append ") AS T", optionally after AND_SECURITY_LEVEL.
     */
    String COUNT_DISTINCT_DELIVERY_SENDERS_BY_TIMEFRAME = "select coalesce(count(distinct CREATEDBY), 0) " +
            "from (select CREATEDBY " +
            "from DELIVERY " +
            "where :startTimestamp<=CREATEDDATE and :endTimestamp>=CREATEDDATE and 10" + LESS_EQUAL_STATE;
    /**
     * JPQL prefix shared by the paged listings. The inner join on recipient drops deliveries that
     * have none, while the left join on sender keeps deliveries without a sender, whose sender.*
     * values are then null. Both date bounds are inclusive, and callers append further "and"
     * clauses plus an order by.
     */
    String SELECT_WHERE_CREATED_BETWEEN = "select dlv" +
            " from DeliveryShare as share inner join share.deliveries as dlv " +
            " inner join dlv.recipient recipient left join dlv.sender sender" +
            " where :startDate <= dlv.createdDate and :endDate >= dlv.createdDate";
    /**
     * Has no parentheses of its own, so callers always wrap it inside "(... or ...)". Without that
     * wrapping, its or would split the surrounding and chain and let deliveries outside the date
     * range through.
     */
    String IS_LOGGED_IN_USER = "recipient.uuid = :userUuid or sender.uuid = :userUuid";
    /**
     * True when the recipient or the sender belongs to at least one group in :includedGroups. A
     * delivery whose parties share no group with the set fails it.
     */
    String INCLUDED_GROUPS = "(exists (select 1 from recipient.groups g where g in :includedGroups) or exists " +
            "(select 1 from sender.groups g where g in :includedGroups))";
    /**
     * True only when neither party belongs to any group in :excludedGroups. For example, a
     * recipient in one excluded group hides the delivery even if the sender is in none.
     */
    String EXCLUDED_GROUPS = "(not exists (select 1 from recipient.groups g where g in :excludedGroups) and " +
            "not exists (select 1 from sender.groups g where g in :excludedGroups))";

    /**
     * Groups filtering for event-based delivery reports, where the recipient may be null.
     */
    String EVENT_BASED_EXCLUDED_GROUPS = "(not exists (select 1 from sender.groups g where g in :excludedGroups) " +
            "and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups)))";
    /**
     * The null check on d.recipient comes first, so deliveries with only a remote recipient pass
     * on the sender's groups alone. This relies on recipient being left-joined in
     * REPORT_ENTITY_EVENT_BASED and COUNT_EVENT_BASED.
     */
    String EVENT_BASED_INCLUDED_GROUPS = "(exists (select 1 from sender.groups g where g in :includedGroups) " +
            "or (d.recipient is not null and exists (select 1 from recipient.groups g where g in :includedGroups)))";

    /**
     * JPQL-based entity query for event-based delivery info reports.
     * Returns {@link DeliveryInfoReportEntity} directly.
     */
    String REPORT_ENTITY_EVENT_BASED =
            "SELECT new com.dravanix.server.info.DeliveryInfoReportEntity(" +
            "(SELECT COALESCE(SUM(fileNode.contentLength), 0) FROM FileNode fileNode WHERE fileNode.shareId = ds.id), " +
            "(SELECT COUNT(e) FROM DeliveryEventDatabaseEntity e WHERE e.deliveryUuid = function('UUID_TO_BIN', d.uuid) AND e.eventType = :eventType), " +
            "(SELECT MAX(e.happenedAt) FROM DeliveryEventDatabaseEntity e WHERE e.deliveryUuid = function('UUID_TO_BIN', d.uuid) AND e.eventType = :eventType), " +
            "COALESCE(originator.address, sender.address), " +
            "COALESCE(recipient.address, d.remoteRecipientEmail), " +
            "d.createdDate, ds.shareId, ds.createdDate, ds.expirationPeriod, " +
            "ds.securityLevel, msg.subject) " +
            "FROM DeliveryShare ds INNER JOIN ds.deliveries d " +
            "LEFT JOIN d.originator originator LEFT JOIN d.sender sender LEFT JOIN d.recipient recipient " +
            "LEFT JOIN d.message msg " +
            "WHERE :startDate <= d.createdDate AND :endDate >= d.createdDate AND (d.recipient IS NOT NULL OR d.remoteDeliveryUuid IS NOT NULL)";

    /**
     * Count query for event-based delivery reports.
     */
    String COUNT_EVENT_BASED =
            "select count(d) from DeliveryShare as ds inner join ds.deliveries as d " +
            "left join d.recipient recipient left join d.sender sender " +
            "where :startDate <= d.createdDate and :endDate >= d.createdDate " +
            "and (d.recipient is not null or d.remoteDeliveryUuid is not null)";

    /**
     * Derived exists query that returns false, rather than throwing, when no delivery has that
     * UUID.
     */
    boolean existsByUuid(String deliveryUuid);

    /**
     * The bound is inclusive: with maxState 10, deliveries in state 10 are counted.
     * countByRecipientUuidAndStateLessThan is the exclusive counterpart.
     */
    long countByRecipientUuidAndStateLessThanEqual(String recipientUuid, int maxState);

    /**
     * A delivery is active when its state is below 20 and its share has an expirationPeriod of
     * zero or less or has not yet expired. For example, with createdDate 1000, period 500 and
     * currentTimeMillis 1400, 1500 > 1400 counts, but at 1600 it does not. The inner join limits
     * the check to deliveries that sit in a DeliveryShare.
     */
    @Query("select exists (select 1 from DeliveryShare share inner join share.deliveries dlv where dlv.recipient.uuid = :recipientUuid and dlv.state < 20 and (share.expirationPeriod <= 0 or (share.createdDate + share.expirationPeriod) > :currentTimeMillis))")
    boolean existsActiveDeliveryForRecipient(@Param("recipientUuid") String recipientUuid,
                                             @Param("currentTimeMillis") long currentTimeMillis);

    /**
     * The cacheable hint lets Hibernate serve repeated identical counts from its query cache when
     * that cache is enabled. The bound on maxState is exclusive, so maxState 10 counts states up
     * to 9.
     */
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countByRecipientUuidAndStateLessThan(String recipientUuid, int maxState);

    /**
     * The entity graph loads recipient, sender and originator in the same query, so callers can
     * read them without extra selects. Returns null when the UUID is unknown, and repeated lookups
     * may be answered from the query cache.
     */
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    IDelivery findByUuid(String deliveryUuid);

    /**
     * Returns an empty Optional when no delivery carries that remote UUID. Unlike
     * findByRemoteDeliveryUuidForUpdate, it takes no lock.
     */
    Optional<Delivery> findByRemoteDeliveryUuid(UUID remoteDeliveryUuid);

    /**
     * Takes a pessimistic write lock on the matched row, held until the surrounding transaction
     * ends, so concurrent updaters of the same remote delivery are serialized. The lock timeout
     * hint is in milliseconds, so waiting stops after 5 seconds. It must run inside a transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select dlv from Delivery dlv where dlv.remoteDeliveryUuid = :remoteDeliveryUuid")
    @QueryHints(@QueryHint(name = "jakarta.persistence.lock.timeout", value = "5000"))
    Optional<Delivery> findByRemoteDeliveryUuidForUpdate(@Param("remoteDeliveryUuid") UUID remoteDeliveryUuid);

    /**
     * Returns all local deliveries (in delivery shares owned by the user) that carry one of the given remote
     * delivery UUIDs, excluding forwarded deliveries to remote recipients.
     */
    @Query("select dlv from DeliveryShare share " +
            "inner join share.deliveries as dlv " +
            "where dlv.remoteDeliveryUuid in :remoteDeliveryUuids " +
            "and share.owner.shareMember.uuid = :ownerUuid " +
            "and not (dlv.recipient is null and dlv.remoteRecipientEmail is not null)")
    List<Delivery> findReceivedByRemoteDeliveryUuidIn(@Param("remoteDeliveryUuids") Collection<UUID> remoteDeliveryUuids,
                                                      @Param("ownerUuid") String ownerUuid);

    /**
     * Returns a projection of forwarded (remote-recipient) deliveries carrying the given remote delivery UUIDs,
     * exposing their peer UUID.
     */
    @Query("select dlv.remoteDeliveryUuid as remoteDeliveryUuid, dlv.peerUuid as peerUuid " +
            "from Delivery dlv " +
            "where dlv.remoteDeliveryUuid in :remoteDeliveryUuids " +
            "and dlv.recipient is null " +
            "and dlv.remoteRecipientEmail is not null")
    List<RemoteDeliveryPeerProjection> findPeersByRemoteDeliveryUuidIn(@Param("remoteDeliveryUuids") Collection<UUID> remoteDeliveryUuids);

    /**
     * Returns a projection of forwarded (remote-recipient) deliveries identified by their own delivery UUID,
     * exposing their peer UUID.
     */
    @Query("select dlv.uuid as ownDeliveryUuid, dlv.peerUuid as peerUuid " +
            "from Delivery dlv " +
            "where dlv.uuid in :ownDeliveryUuids " +
            "and dlv.recipient is null " +
            "and dlv.remoteRecipientEmail is not null")
    List<OwnDeliveryPeerProjection> findPeersByUuidIn(@Param("ownDeliveryUuids") Collection<String> ownDeliveryUuids);

    /**
     * Finds the forwarded delivery without a local recipient in the given share by its remote recipient email.
     */
    @Query("select dlv from DeliveryShare share " +
           "inner join share.deliveries as dlv " +
           "where share.uuid = :shareUuid " +
           "and dlv.recipient is null " +
           "and dlv.remoteRecipientEmail = :remoteRecipientEmail")
    Optional<Delivery> findForwardedByShareUuidAndRemoteRecipientEmail(@Param("shareUuid") String shareUuid,
                                                                        @Param("remoteRecipientEmail") String remoteRecipientEmail);

    /**
     * True iff a forwarded delivery exists for the given remote recipient whose peer is unset or equals the given
     * peer, and whose share UUID, or the UUID of one of the share's file nodes, equals the given accessible UUID.
     */
    @Query("select case when count(dlv) > 0 then true else false end " +
            "from DeliveryShare share " +
            "inner join share.deliveries as dlv " +
            "where dlv.recipient is null " +
            "and dlv.remoteRecipientEmail = :remoteRecipientEmail " +
            "and (dlv.peerUuid is null or dlv.peerUuid = :peerUuid) " +
            "and (share.uuid = :accessibleUuid " +
            "or share.id in (select fn.shareId from FileNode fn where fn.uuid = :accessibleUuid))")
    boolean existsForwardedByAccessibleUuidAndRemoteRecipientEmail(@Param("accessibleUuid") String accessibleUuid,
                                                                   @Param("remoteRecipientEmail") String remoteRecipientEmail,
                                                                   @Nullable @Param("peerUuid") UUID peerUuid);

    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select d from Delivery d where d.uuid = :deliveryUuid")
    @QueryHints(@QueryHint(name = "jakarta.persistence.lock.timeout", value = "5000"))
    Optional<IDelivery> findByUuidForUpdate(String deliveryUuid);

    /**
     * The First prefix limits the derived query to one row, so a message with several deliveries
     * to the same recipient yields only one of them. Returns null when none matches, and the three
     * related parties are fetched together with the delivery.
     */
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    IDelivery findFirstByMessageUuidAndRecipient(String messageUuid, IRecipient recipient);

    /**
     * Derived query on the sender association. Only originator is fetched together with the
     * deliveries through the entity graph.
     */
    @EntityGraph(attributePaths = {"originator"})
    List<IDelivery> findAllBySender(ISender sender);

    /**
     * Navigates recipient.address, so deliveries without a local recipient never match. The
     * recipient is loaded in the same query.
     */
    @EntityGraph(attributePaths = {"recipient"})
    List<IDelivery> findAllByRecipientAddress(String recipientAddress);

    /**
     * Counts the deliveries of one share that have a local recipient, leaving out rows for remote
     * recipients and rows without any recipient. :deliveryShareUuid is bound by parameter name.
     */
    @Query("select count(dlv.id) " +
            "from DeliveryShare share " +
            "inner join share.deliveries as dlv " +
            "where share.uuid = :deliveryShareUuid " +
            "and dlv.recipient is not null")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countByDeliveryShareUuidAndRecipientNotNull(String deliveryShareUuid);

    /**
     * Matches the state exactly, not as a range. The result goes through the query cache like the
     * other share counts.
     */
    @Query("select count(dlv.id) " +
            "from DeliveryShare share " +
            "inner join share.deliveries as dlv " +
            "where share.uuid = :deliveryShareUuid " +
            "and dlv.state = :deliveryState")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countByDeliveryShareUuidAndState(String deliveryShareUuid, int deliveryState);

    /**
     * The inner join on recipient limits the count to deliveries the user received in state 10 or
     * above, and between includes both dates. type(share) matches the exact entity class, so
     * passing DeliveryShare.class excludes rows whose concrete type is a subclass.
     */
    @Query("select coalesce(count(delivery), 0) " +
            "from DeliveryShare as share " +
            "inner join share.deliveries as delivery " +
            "inner join delivery.recipient as recipient " +
            "where delivery.state >= 10 " +
            "and recipient.uuid = :userUuid " +
            "and delivery.createdDate between :startDate and :endDate " +
            "and type(share) = :shareType")
    BigInteger countByRecipientUuidAndInGivenTimeframeAndShareType(String userUuid, long startDate, long endDate,
                                                                   Class<? extends IShare> shareType);

    /**
     * Wrapper that fixes the share type of the generic recipient count.
     */
    default BigInteger countByRecipientUuidAndInGivenTimeframeAndSubmitShare(String userUuid, long startDate,
                                                                             long endDate) {
        // Passes SubmitShare.class, so only shares whose concrete type is SubmitShare are counted.
        return countByRecipientUuidAndInGivenTimeframeAndShareType(userUuid, startDate, endDate, SubmitShare.class);
    }

    /**
     * Wrapper for the same recipient count over plain delivery shares.
     */
    default BigInteger countByRecipientUuidAndInGivenTimeframeAndDeliveryShare(String userUuid, long startDate,
                                                                               long endDate) {
        // Passes DeliveryShare.class. Because the type match is exact, shares of any other
        // concrete type are left out.
        return countByRecipientUuidAndInGivenTimeframeAndShareType(userUuid, startDate, endDate, DeliveryShare.class);
    }

    /**
     * Counts deliveries the user sent within the inclusive date range in shares whose concrete
     * type is DeliveryShare, skipping rows without a local recipient. Unlike the recipient
     * variant, no state filter applies.
     */
    @Query("select coalesce(count(delivery), 0) " +
            "from DeliveryShare as share " +
            "inner join share.deliveries as delivery " +
            "inner join delivery.sender as sender " +
            "where delivery.createdDate between :startDate and :endDate " +
            "and type(share) = DeliveryShare " +
            "and sender.uuid = :userUuid " +
            "and delivery.recipient is not null")
    BigInteger countBySenderUuidAndInGivenTimeframe(String userUuid, long startDate, long endDate);

    /**
     * Closes COUNT_BY_TIMEFRAME after adding AND_SECURITY_LEVEL. It counts deliveries with STATE
     * 10 or above at exactly the given security level.
     */
    @NativeQuery(value = COUNT_BY_TIMEFRAME + AND_SECURITY_LEVEL + ") AS T")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countByTimeframeAndSecurityLevelAndMinimumStateNotifySentAndNoAudit(long startTimestamp,
                                                                                   long endTimestamp,
                                                                                   int securityLevel);

    /**
     * Same count across all security levels. The timeout hint stops it after 30 seconds.
     */
    @NativeQuery(value = COUNT_BY_TIMEFRAME + ") AS T")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countByTimeframeAndMinimumStateNotifySentAndNoAudit(long startTimestamp, long endTimestamp);

    /**
     * Counts download tickets in state 30 or above whose SENDER_ID matches a NODE row with
     * NODETYPE other than 3. A ticket with no matching node row is dropped by the inner join.
     */
    @NativeQuery(value = COUNT_NUMBER_OF_DELIVERY_DOWNLOADS + ") as dlt" +
            " inner join (select ID from NODE where 3!=NODETYPE) as nd" +
            " on dlt.SENDER_ID=nd.ID")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDeliveryDownloadsByTimeframeAndNoAudit(long startTimestamp, long endTimestamp);

    /**
     * The security level is checked on the joined NODE row, not on the download ticket. The inner
     * join discards tickets whose node has a different level.
     */
    @NativeQuery(value = COUNT_NUMBER_OF_DELIVERY_DOWNLOADS + ") as dlt" +
            " inner join (select ID from NODE where 3!=NODETYPE and " +
            ":securityLevel=SECURITYLEVEL ) as nd" +
            " on dlt.SENDER_ID=nd.ID")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDeliveryDownloadsByTimeframeAndSecurityLevelAndNoAudit(long startTimestamp, long endTimestamp,
                                                                           int securityLevel);

    /**
     * Counts delivery downloads based on the DELIVERY_EVENT table (event-time-based):
     * downloads that happened (HAPPENED_AT) within the timeframe.
     */
    @NativeQuery(value = "SELECT COALESCE(COUNT(*), 0) FROM DELIVERY_EVENT de "
            + "WHERE de.EVENT_TYPE = 'DOWNLOADED' "
            + "AND de.HAPPENED_AT >= :startTimestamp AND de.HAPPENED_AT <= :endTimestamp")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDeliveryDownloadEventsByTimeframe(long startTimestamp, long endTimestamp);

    /**
     * Counts delivery downloads based on the DELIVERY_EVENT table (event-time-based), filtered by security level.
     */
    @NativeQuery(value = "SELECT COALESCE(COUNT(*), 0) FROM DELIVERY_EVENT de "
            + "JOIN DELIVERY d ON de.DELIVERY_UUID = UUID_TO_BIN(d.UUID) "
            + "JOIN NODE_DELIVERY nd ON nd.DELIVERIES_ID = d.ID "
            + "JOIN NODE n ON n.ID = nd.NODE_ID "
            + "WHERE de.EVENT_TYPE = 'DOWNLOADED' "
            + "AND de.HAPPENED_AT >= :startTimestamp AND de.HAPPENED_AT <= :endTimestamp "
            + "AND n.SECURITYLEVEL = :securityLevel")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDeliveryDownloadEventsByTimeframeAndSecurityLevel(long startTimestamp, long endTimestamp,
                                                                      int securityLevel);

    /**
     * Closes COUNT_DISTINCT_DELIVERY_RECIPIENTS_BY_TIMEFRAME without a security filter. Remote
     * recipients, which have no RECIPIENT_ID, are not counted here.
     */
    @NativeQuery(value = COUNT_DISTINCT_DELIVERY_RECIPIENTS_BY_TIMEFRAME + ") AS T")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDistinctDeliveryRecipientsByTimeframeAndNoAudit(long startTimestamp,
                                                                     long endTimestamp);

    /**
     * The security level filter applies to the DELIVERY rows inside the subquery, before distinct
     * recipients are counted.
     */
    @NativeQuery(value = COUNT_DISTINCT_DELIVERY_RECIPIENTS_BY_TIMEFRAME + AND_SECURITY_LEVEL + ") AS T")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDistinctDeliveryRecipientsByTimeframeAndSecurityLevelAndNoAudit(long startTimestamp,
                                                                                    long endTimestamp,
                                                                                    int securityLevel);

    /**
     * Used as is, because this constant has no open subquery to close. A local user address and a
     * remote email with the same text count once, since both collapse into one coalesced value.
     */
    @NativeQuery(value = COUNT_DISTINCT_DELIVERY_RECIPIENTS_INCLUDING_REMOTE)
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDistinctDeliveryRecipientsIncludingRemoteByTimeframe(long startTimestamp,
                                                                         long endTimestamp);

    /**
     * Appends the filter straight onto the where clause of the constant, using its d alias. No
     * closing parenthesis is needed.
     */
    @NativeQuery(value = COUNT_DISTINCT_DELIVERY_RECIPIENTS_INCLUDING_REMOTE +
            " and d.SECURITYLEVEL = :securityLevel")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDistinctDeliveryRecipientsIncludingRemoteByTimeframeAndSecurityLevel(long startTimestamp,
                                                                                         long endTimestamp,
                                                                                         int securityLevel);

    /**
     * Counts distinct CREATEDBY values over deliveries in state 10 or above within the inclusive
     * timeframe.
     */
    @NativeQuery(value = COUNT_DISTINCT_DELIVERY_SENDERS_BY_TIMEFRAME + ") AS T")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDistinctDeliverySendersByTimeframeAndNoAudit(long startTimestamp, long endTimestamp);

    /**
     * Same distinct sender count, restricted to deliveries at one security level.
     */
    @NativeQuery(value = COUNT_DISTINCT_DELIVERY_SENDERS_BY_TIMEFRAME + AND_SECURITY_LEVEL + ") AS T")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countDistinctDeliverySendersByTimeframeAndSecurityLevelAndNoAudit(long startTimestamp,
                                                                                 long endTimestamp,
                                                                                 int securityLevel);

    /**
     * Counts links, not deliveries: a delivery joined through NODE_DELIVERY to two NODE rows with
     * NODETYPE 5 adds 2. Only deliveries with STATE 10 or above within the inclusive timeframe
     * qualify.
     */
    @NativeQuery(value = "select count(dlv.ID) from " +
            "(select ID from DELIVERY where :startTimestamp<=CREATEDDATE and :endTimestamp>=CREATEDDATE and " +
            "10<=STATE) as dlv inner join " +
            "(select NODE_ID, DELIVERIES_ID from NODE_DELIVERY ) as ndlv " +
            "on dlv.ID=ndlv.DELIVERIES_ID " +
            "inner join (select ID from NODE where 5=NODETYPE) as ss " +
            "on ndlv.NODE_ID=ss.ID")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.timeout", value = REPORT_QUERY_TIMEOUT_SECONDS)
    })
    BigInteger countSubmitDeliveriesByTimeframeAndNoAudit(long startTimestamp, long endTimestamp);

    /**
     * Returns a boxed Integer because the result is null when no delivery has the UUID.
     */
    @Query("select delivery.securityLevel from Delivery delivery where delivery.uuid = :deliveryUuid")
    Integer findSecurityLevelByUuid(String deliveryUuid);

    /**
     * The left join keeps deliveries without a recipient. The result is null for those, as well as
     * for an unknown UUID.
     */
    @Query("select recipient.uuid " +
            "from Delivery delivery " +
            "left join delivery.recipient recipient " +
            "where delivery.uuid = :deliveryUuid")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    String findRecipientUuidByDeliveryUuid(String deliveryUuid);

    /**
     * Returns null when the delivery has no sender or does not exist. Results are cached like the
     * recipient lookup.
     */
    @Query("select sender.uuid " +
            "from Delivery d " +
            "left join d.sender sender " +
            "where d.uuid = :deliveryUuid")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    String findSenderUuidByDeliveryUuid(@Param("deliveryUuid") String deliveryUuid);

    /**
     * The with clause narrows the joined deliveries to the given sender before the where applies.
     * Only the sender's row with neither a local nor a remote recipient matches, and null is
     * returned when there is none.
     */
    @Query("select dlv from DeliveryShare share " +
            "inner join share.deliveries dlv with dlv.sender = :sender " +
            "where share.uuid = :deliveryShareUuid " +
            "and dlv.recipient is null " +
            "and dlv.remoteRecipientEmail is null")
    @EntityGraph(attributePaths = {"sender", "originator"})
    IDelivery findByDeliveryShareUuidAndSender(@Param("deliveryShareUuid") String deliveryShareUuid,
                                               @Param("sender") ISender sender);

    /**
     * Finds deliveries of the given recipient in the delivery share with the given UUID, or in delivery shares
     * whose extension has the given UUID as {@code originatorSourceSystemShareUuid}.
     *
     * @param limit at most this many rows are returned.
     */
    @Query("SELECT dlv FROM DeliveryShare share\n" +
            "INNER JOIN share.deliveries dlv WITH dlv.recipient = :recipient\n" +
            "WHERE share.uuid = :deliveryShareUuid\n" +
            "UNION ALL\n" +
            "SELECT dlv FROM DeliveryShare share\n" +
            "INNER JOIN share.deliveries dlv WITH dlv.recipient = :recipient\n" +
            "INNER JOIN DeliveryShareExtension extension ON share = extension.deliveryShare\n" +
            "WHERE extension.originatorSourceSystemShareUuid = :deliveryShareUuid\n")
    Optional<IDelivery> findFirstByDeliveryShareUuidAndRecipient(String deliveryShareUuid,
                                                                 IRecipient recipient, Limit limit);

    /**
     * Returns a single delivery of the given recipient in the given delivery share (or in any share having the
     * given delivery share as its source system share), or {@code null} if there is none.
     */
    default IDelivery findByDeliveryShareUuidAndRecipient(String deliveryShareUuid, IRecipient recipient) {
        // Limit.of(1) keeps the UNION ALL to one row. A recipient with deliveries in both the
        // share and an extension-linked share would otherwise give two rows, which an Optional
        // return cannot hold. orElse(null) turns absence into null.
        return findFirstByDeliveryShareUuidAndRecipient(deliveryShareUuid, recipient, Limit.of(1)).orElse(null);
    }

    /**
     * Returns the ids of the deliveries of the given recipient in the given delivery share (or in any share
     * having the given delivery share as its source system share), at most {@code limit} of them.
     */
    @Query("SELECT dlv.id\n" +
            "FROM Delivery dlv\n" +
            "INNER JOIN DeliveryShare share ON dlv MEMBER OF share.deliveries\n" +
            "WHERE dlv.recipient = :recipient\n" +
            "  AND (share.uuid = :deliveryShareUuid\n" +
            "    OR EXISTS (SELECT 1 FROM DeliveryShareExtension ext\n" +
            "               WHERE ext.deliveryShare = share\n" +
            "                 AND ext.originatorSourceSystemShareUuid = :deliveryShareUuid))\n")
    List<Long> findFirstIdByDeliveryShareUuidAndRecipient(String deliveryShareUuid, IRecipient recipient,
                                                          Limit limit);

    /**
     * Existence check for a recipient delivery in the given delivery share, implemented on top of
     * {@link #findFirstIdByDeliveryShareUuidAndRecipient}.
     */
    default boolean existsByDeliveryShareUuidAndRecipient(String deliveryShareUuid, IRecipient recipient) {
        // Asks for at most one id, so the existence check can stop at the first match. Returns
        // false when the list comes back empty.
        return !findFirstIdByDeliveryShareUuidAndRecipient(deliveryShareUuid, recipient, Limit.of(1)).isEmpty();
    }

    /**
     * Returns the ids of the deliveries without a recipient of the given sender in the given delivery share,
     * at most {@code limit} of them.
     */
    @Query("SELECT dlv.id\n" +
            "FROM DeliveryShare share\n" +
            "INNER JOIN share.deliveries dlv\n" +
            "WHERE share.uuid = :deliveryShareUuid\n" +
            "  AND dlv.recipient IS NULL\n" +
            "  AND dlv.sender.uuid = :senderUuid\n")
    List<Long> findFirstIdByDeliveryShareUuidAndSenderUuid(String deliveryShareUuid, String senderUuid, Limit limit);

    /**
     * True if the given sender has at least one delivery without a recipient in the given delivery share.
     */
    default boolean existsByDeliveryShareUuidAndSenderUuid(String deliveryShareUuid, String senderUuid) {
        // Uses the same one-row probe as existsByDeliveryShareUuidAndRecipient, here for the
        // sender's rows without a recipient.
        return !findFirstIdByDeliveryShareUuidAndSenderUuid(deliveryShareUuid, senderUuid, Limit.of(1)).isEmpty();
    }

    /**
     * The where clause on downloadTicket.uuid turns the left join into a filter, so only the
     * delivery whose uuid equals the ticket's deliveryUuid is returned. Returns null when the
     * ticket is unknown.
     */
    @Query("select dlv " +
            "from Delivery dlv left join DownloadTicket downloadTicket " +
            "on downloadTicket.deliveryUuid = dlv.uuid " +
            "where downloadTicket.uuid = :downloadTicketUuid")
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    IDelivery findByDownloadTicketUuid(@Param("downloadTicketUuid") String downloadTicketUuid);

    /**
     * Visibility rule: the logged-in user's own deliveries, as recipient or sender, pass
     * regardless of groups. Other deliveries pass only when neither party is in an excluded group.
     * Ordering by id keeps slice boundaries stable from page to page.
     */
    @Query(SELECT_WHERE_CREATED_BETWEEN +
            " and dlv.recipient is not null" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + ")" +
            " order by dlv.id") // order by the oldest first
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    Slice<IDelivery> findAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsInternal(long startDate,
                                                                                            long endDate,
                                                                                            String userUuid,
                                                                                            Set<IUserGroup> excludedGroups,
                                                                                            Pageable pageable);

    /**
     * Count companion of the excluded-groups listing, with the same joins and filter but no
     * ordering or paging, so the total matches the rows the slices return.
     */
    @Query("select count(dlv)" +
            " from DeliveryShare as share inner join share.deliveries as dlv" +
            " inner join dlv.recipient recipient left join dlv.sender sender" +
            " where :startDate <= dlv.createdDate and :endDate >= dlv.createdDate" +
            " and dlv.recipient is not null" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + ")")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsInternal(long startDate, long endDate,
                                                                                 String userUuid,
                                                                                 Set<IUserGroup> excludedGroups);

    /**
     * Adds a filter that keeps only deliveries whose recipient or sender address is in userEmails.
     * It applies on top of the group visibility check, so a delivery must pass both.
     */
    @Query(value = "select count(dlv)" +
            " from DeliveryShare as share inner join share.deliveries as dlv" +
            " inner join dlv.recipient recipient left join dlv.sender sender" +
            " where :startDate <= dlv.createdDate and :endDate >= dlv.createdDate" +
            " and dlv.recipient is not null" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + ")" +
            "and (recipient.address in :userEmails or sender.address in :userEmails)",
            nativeQuery = false)
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsInternalWithUserEmails(long startDate,
                                                                                               long endDate,
                                                                                               String userUuid,
                                                                                               Set<IUserGroup> excludedGroups,
                                                                                               Set<String> userEmails);

    /**
     * In the concatenated filter, and binds tighter than or, so it reads as user check or
     * (excluded and included). The user's own deliveries pass; others need no party in an excluded
     * group and at least one party in an included group.
     */
    @Query(SELECT_WHERE_CREATED_BETWEEN +
            " and dlv.recipient is not null" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS + ")" +
            " order by dlv.id")
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    Slice<IDelivery> findAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsAndIncludedGroupsInternal(long startDate,
                                                                                                              long endDate,
                                                                                                              String userUuid,
                                                                                                              Set<IUserGroup> excludedGroups,
                                                                                                              Set<IUserGroup> includedGroups,
                                                                                                              Pageable pageable);

    /**
     * Count companion of the included-groups listing, with the same operator precedence and joins
     * but no ordering.
     */
    @Query("select count(dlv)" +
            " from DeliveryShare as share inner join share.deliveries as dlv " +
            " inner join dlv.recipient recipient left join dlv.sender sender" +
            " where :startDate <= dlv.createdDate and :endDate >= dlv.createdDate" +
            " and dlv.recipient is not null" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS + ")")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsAndIncludedGroupsInternal(long startDate,
                                                                                                  long endDate,
                                                                                                  String userUuid,
                                                                                                  Set<IUserGroup> excludedGroups,
                                                                                                  Set<IUserGroup> includedGroups);

    /**
     * Included-groups count narrowed further to deliveries whose recipient or sender address is in
     * userEmails.
     */
    @Query(value = "select count(dlv)" +
            " from DeliveryShare as share inner join share.deliveries as dlv " +
            " inner join dlv.recipient recipient left join dlv.sender sender" +
            " where :startDate <= dlv.createdDate and :endDate >= dlv.createdDate" +
            " and dlv.recipient is not null" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS + ")" +
            "and (recipient.address in :userEmails or sender.address in :userEmails)",
            nativeQuery = false)
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsAndIncludedGroupsInternalWithUserEmails(long startDate,
                                                                                                                long endDate,
                                                                                                                String userUuid,
                                                                                                                Set<IUserGroup> excludedGroups,
                                                                                                                Set<IUserGroup> includedGroups,
                                                                                                                Set<String> userEmails);

    /**
     * The address filter is a prefix match, CONCAT(:address, '%'), on either party's address. A
     * '%' or '_' inside address acts as a LIKE wildcard. Group visibility matches the
     * excluded-groups listing.
     */
    @Query(SELECT_WHERE_CREATED_BETWEEN +
            " and recipient is not null" +
            " and (sender.address like CONCAT(:address, '%') or recipient.address like CONCAT(:address, '%'))" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + ")" +
            " order by dlv.id") // order by the oldest first
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    Slice<IDelivery> findAllByCreatedDateBetweenAndAnyAddressContainsExcludedGroupsInternal(long startDate,
                                                                                            long endDate,
                                                                                            String address,
                                                                                            String userUuid,
                                                                                            Set<IUserGroup> excludedGroups,
                                                                                            Pageable pageable);

    /**
     * Combines the prefix address match with both group filters, using the same and-over-or
     * precedence as the included-groups listing.
     */
    @Query(SELECT_WHERE_CREATED_BETWEEN +
            " and recipient is not null" +
            " and (sender.address like CONCAT(:address, '%') or recipient.address like CONCAT(:address, '%'))" +
            " and (" + IS_LOGGED_IN_USER + " or " + EXCLUDED_GROUPS + " and " + INCLUDED_GROUPS + ")" +
            " order by dlv.id") // order by the oldest first
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    Slice<IDelivery> findAllByCreatedDateBetweenAndAnyAddressContainsExcludedGroupsAndIncludedGroupsInternal(long startDate,
                                                                                                              long endDate,
                                                                                                              String address,
                                                                                                              String userUuid,
                                                                                                              Set<IUserGroup> excludedGroups,
                                                                                                              Set<IUserGroup> includedGroups,
                                                                                                              Pageable pageable);

    /**
     * Selects the deliveries of the share that holds the given file node. distinct keeps each
     * delivery once in the result.
     */
    @Query("select distinct share.deliveries from DeliveryShare share " +
            "inner join FileNode fileNode on share.id = fileNode.shareId " +
            "where fileNode = :file")
    @EntityGraph(attributePaths = {"originator"})
    List<IDelivery> findAllByFileNodeDelivery(@Param("file") IFileNode file);

    /**
     * This method retrieves a list of {@link IDelivery} that are new and under Security level 2 that
     * belong to the recipient with the given Uuid.
     *
     * @param recipientUuid The Uuid of the recipient to retrieve deliveries for.
     * @return A list of {@link IDelivery} that belong to the given recipient.
     */
    @Query("select dlv from DeliveryShare share " +
            "inner join share.deliveries dlv " +
            "left join dlv.recipient recipient " +
            "where dlv.state = 0 " +
            "and recipient.uuid = :recipientUuid " +
            "and share.securityLevel = 10")
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    List<IDelivery> findAllByRecipientUuidAndStateNewAndLevelTwoShare(String recipientUuid);

    /**
     * Matches the sender's deliveries in state below 45 where either the delivery's message or a
     * file node of the delivery's share has an AccessDescriptor with a null accessKey. In the
     * second branch, every delivery of that sender in the share qualifies as soon as any one file
     * node lacks a key.
     */
    @Query("select dlv from Delivery dlv " +
            "where dlv.state < 45 " +
            "and " +
            "(" +
            "dlv.id in (" + // access descriptors of the message itself
            "select d.id from Delivery d " +
            "left join d.message message " +
            "left join AccessDescriptor accessDescriptor " +
            "on accessDescriptor.accessibleUuid = message.uuid " +
            "left join d.sender sender " +
            "where sender.uuid = :senderUuid " +
            "and accessDescriptor.accessKey is null " +
            "and accessDescriptor.accessibleUuid = message.uuid) " +
            "or " +
            "dlv.id in (" + // access descriptors of the share's file nodes
            "select d.id from AccessDescriptor as accessDescriptor " +
            "left join FileNode as fileNode on accessDescriptor.accessibleUuid = fileNode.uuid " +
            "left join DeliveryShare as share on fileNode.shareId = share.id " +
            "inner join share.deliveries d " +
            "left join d.sender sender " +
            "where sender.uuid = :senderUuid " +
            "and accessDescriptor.accessKey is null)" +
            ")")
    @EntityGraph(attributePaths = {"originator"})
    List<IDelivery> findAllBySenderUuidAndPendingRedistributableEncrypted(String senderUuid);

    /**
     * Returns {@link ForwardedEncryptedDelivery} rows ({@code dlv.id}, {@code share.uuid} and {@code dlv.peerUuid})
     * of the open deliveries (state below 45) of the given sender that have a peer and a security level of 20
     * or above.
     */
    @Query("select new com.dravanix.server.persistence.delivery.ForwardedEncryptedDelivery(dlv.id, share.uuid, dlv.peerUuid) " +
            "from DeliveryShare share " +
            "inner join share.deliveries dlv " +
            "inner join dlv.sender sender " +
            "where sender.uuid = :senderUuid " +
            "and dlv.peerUuid is not null " +
            "and dlv.securityLevel >= 20 " +
            "and dlv.state < 45")
    List<ForwardedEncryptedDelivery> findOpenForwardedEncryptedDeliveriesBySenderUuid(@Param("senderUuid") String senderUuid);

    /**
     * Returns the deliveries with a peer whose share extension has an originator address, as
     * {@link ReceivedPeerExchange} rows ordered by delivery id.
     *
     * @param afterId exclusive lower bound — only deliveries with {@code id} greater than this are returned
     * @param limit   maximum number of results
     */
    @Query("select new com.dravanix.server.persistence.delivery.ReceivedPeerExchange(dlv.id, " +
            "ext.originatorAddress, dlv.peerUuid, dlv.createdDate) " +
            "from DeliveryShareExtension ext " +
            "inner join ext.deliveryShare share " +
            "inner join share.deliveries dlv " +
            "where dlv.peerUuid is not null " +
            "and ext.originatorAddress is not null " +
            "and dlv.id > :afterId " +
            "order by dlv.id")
    List<ReceivedPeerExchange> findReceivedOverTrustNetworkAfter(@Param("afterId") long afterId, Limit limit);

    /**
     * type(share) = DeliveryShare excludes shares of any other concrete type. The recipient is
     * loaded by the entity graph.
     */
    @Query("select dlv from DeliveryShare share " +
            "inner join share.deliveries dlv " +
            "where dlv.recipient = :recipient " +
            "and type(share) = DeliveryShare")
    @EntityGraph(attributePaths = {"recipient"})
    List<IDelivery> findAllByRecipientAndDeliveryShareType(@Param("recipient") IRecipient recipient);

    /**
     * Returns all deliveries of the given delivery share.
     *
     * @param deliveryShareUuid the delivery share UUID
     */
    @Query("select dlv from DeliveryShare share "
            + "inner join share.deliveries as dlv "
            + "where share.uuid = :deliveryShareUuid")
    @EntityGraph(attributePaths = {"recipient", "sender", "originator"})
    List<IDelivery> findAllByDeliveryShare(@Param("deliveryShareUuid") String deliveryShareUuid);

    /**
     * Builds {@link DeliveryInfoReportEntity} objects for a given list of deliveries.
     *
     * @param deliveries the deliveries for which to build report entities
     * @return a list of {@link DeliveryInfoReportEntity} instances
     */
    @Query("SELECT new com.dravanix.server.info.DeliveryInfoReportEntity(" +
            "(SELECT COALESCE(SUM(fileNode.contentLength), 0) FROM FileNode fileNode WHERE fileNode.shareId = ds.id), " +
            "(SELECT COUNT(dt.id) FROM DownloadTicket dt WHERE dt.deliveryUuid = d.uuid AND dt.state >= 30), " +
            "(SELECT MAX(dt.commitDate) FROM DownloadTicket dt WHERE dt.deliveryUuid = d.uuid AND dt.state >= 30), " +
            "COALESCE(originator.address, sender.address), recipient.address, " +
            "d.createdDate, ds.shareId, ds.createdDate, ds.expirationPeriod, " +
            "ds.securityLevel, msg.subject) " +
            "FROM DeliveryShare ds INNER JOIN ds.deliveries d " +
            "LEFT JOIN d.originator originator LEFT JOIN d.sender sender LEFT JOIN d.recipient recipient " +
            "LEFT JOIN d.message msg " +
            "WHERE d IN :deliveries")
    List<DeliveryInfoReportEntity> findDeliveryInfoReportEntitiesByDeliveryList(List<IDelivery> deliveries);

    /**
     * Paginated event-based delivery report with excluded groups filter.
     *
     * <p>Note: excluded-group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(REPORT_ENTITY_EVENT_BASED +
            " AND (sender.uuid = :userUuid OR recipient.uuid = :userUuid OR (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            ")))) ORDER BY d.id")
    Slice<DeliveryInfoReportEntity> findReportEntitiesEventBasedExcludedGroupsInternal(long startDate, long endDate,
            @Param("userUuid") String userUuid,
            @Param("excludedGroups") Set<IUserGroup> excludedGroups,
            @Param("eventType") DeliveryEventType eventType,
            Pageable pageable);

    /**
     * Paginated event-based delivery report with excluded and included groups filter.
     *
     * <p>Note: group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(REPORT_ENTITY_EVENT_BASED +
            " AND (sender.uuid = :userUuid OR recipient.uuid = :userUuid OR (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            "))) AND " + EVENT_BASED_INCLUDED_GROUPS + ") ORDER BY d.id")
    Slice<DeliveryInfoReportEntity> findReportEntitiesEventBasedExcludedAndIncludedGroupsInternal(long startDate,
            long endDate,
            @Param("userUuid") String userUuid,
            @Param("excludedGroups") Set<IUserGroup> excludedGroups,
            @Param("includedGroups") Set<IUserGroup> includedGroups,
            @Param("eventType") DeliveryEventType eventType,
            Pageable pageable);

    /**
     * Paginated event-based delivery report filtered by email address with excluded groups.
     *
     * <p>Note: excluded-group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(REPORT_ENTITY_EVENT_BASED +
            " AND (sender.address LIKE CONCAT(:address, '%') OR recipient.address LIKE CONCAT(:address, '%') " +
            "OR d.remoteRecipientEmail LIKE CONCAT(:address, '%'))" +
            " AND (sender.uuid = :userUuid OR recipient.uuid = :userUuid OR (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            ")))) ORDER BY d.id")
    Slice<DeliveryInfoReportEntity> findReportEntitiesEventBasedByAddressExcludedGroupsInternal(long startDate,
            long endDate,
            @Param("address") String address,
            @Param("userUuid") String userUuid,
            @Param("excludedGroups") Set<IUserGroup> excludedGroups,
            @Param("eventType") DeliveryEventType eventType,
            Pageable pageable);

    /**
     * Paginated event-based delivery report filtered by email address with excluded and included groups.
     *
     * <p>Note: group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(REPORT_ENTITY_EVENT_BASED +
            " AND (sender.address LIKE CONCAT(:address, '%') OR recipient.address LIKE CONCAT(:address, '%') " +
            "OR d.remoteRecipientEmail LIKE CONCAT(:address, '%'))" +
            " AND (sender.uuid = :userUuid OR recipient.uuid = :userUuid OR (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            "))) AND " + EVENT_BASED_INCLUDED_GROUPS + ") ORDER BY d.id")
    Slice<DeliveryInfoReportEntity> findReportEntitiesEventBasedByAddressExcludedAndIncludedGroupsInternal(
            long startDate,
            long endDate,
            @Param("address") String address,
            @Param("userUuid") String userUuid,
            @Param("excludedGroups") Set<IUserGroup> excludedGroups,
            @Param("includedGroups") Set<IUserGroup> includedGroups,
            @Param("eventType") DeliveryEventType eventType,
            Pageable pageable);

    // --- Count variants (event-based) ---

    /**
     * Counts all event-based deliveries with excluded groups filter.
     *
     * <p>Note: excluded-group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(COUNT_EVENT_BASED +
            " and (sender.uuid = :userUuid or recipient.uuid = :userUuid or (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            "))))")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllEventBasedExcludedGroupsInternal(long startDate, long endDate, String userUuid,
            Set<IUserGroup> excludedGroups);

    /**
     * Counts all event-based deliveries with excluded and included groups filter.
     *
     * <p>Note: group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(COUNT_EVENT_BASED +
            " and (sender.uuid = :userUuid or recipient.uuid = :userUuid or (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            "))) and " + EVENT_BASED_INCLUDED_GROUPS + ")")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllEventBasedExcludedGroupsAndIncludedGroupsInternal(long startDate, long endDate, String userUuid,
            Set<IUserGroup> excludedGroups,
            Set<IUserGroup> includedGroups);

    /**
     * Counts all event-based deliveries filtered by email address with excluded groups.
     *
     * <p>Note: excluded-group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(COUNT_EVENT_BASED +
            " AND (sender.address LIKE CONCAT(:address, '%') OR recipient.address LIKE CONCAT(:address, '%') " +
            "OR d.remoteRecipientEmail LIKE CONCAT(:address, '%')) " +
            "AND (sender.uuid = :userUuid OR recipient.uuid = :userUuid OR (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            "))))")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllEventBasedByAddressExcludedGroupsInternal(long startDate, long endDate,
            @Param("address") String address,
            @Param("userUuid") String userUuid,
            @Param("excludedGroups") Set<IUserGroup> excludedGroups);

    /**
     * Counts all event-based deliveries filtered by email address with excluded and included groups.
     *
     * <p>Note: group filtering is based on group membership at <em>query time</em>,
     * not on group membership at event time.</p>
     */
    @Query(COUNT_EVENT_BASED +
            " AND (sender.address LIKE CONCAT(:address, '%') OR recipient.address LIKE CONCAT(:address, '%') " +
            "OR d.remoteRecipientEmail LIKE CONCAT(:address, '%')) " +
            "AND (sender.uuid = :userUuid OR recipient.uuid = :userUuid OR (not exists (select 1 from sender.groups g where g in :excludedGroups) and (d.recipient is null or not exists (select 1 from recipient.groups g where g in :excludedGroups"
            +
            "))) AND " + EVENT_BASED_INCLUDED_GROUPS + ")")
    @QueryHints(value = {
            @QueryHint(name = "org.hibernate.cacheable", value = "true")
    })
    long countAllEventBasedByAddressExcludedAndIncludedGroupsInternal(long startDate, long endDate,
            @Param("address") String address,
            @Param("userUuid") String userUuid,
            @Param("excludedGroups") Set<IUserGroup> excludedGroups,
            @Param("includedGroups") Set<IUserGroup> includedGroups);

    // --- Default (non-internal) methods with group access dispatch ---

    /**
     * Counts event-based deliveries in the date range, filtered by group access.
     * Dispatches to excluded-groups-only or excluded+included groups depending on whether there are
     * restricted-access groups.
     */
    default long countAllEventBased(long startDate, long endDate, Set<IUserGroup> noAccessOnGroups,
            Set<IUserGroup> restrictedAccessOnGroups, String loggedInUserUuid) {
        // A null restrictedAccessOnGroups throws a NullPointerException here. An empty set means
        // the included-groups clause is left out entirely.
        if (restrictedAccessOnGroups.isEmpty()) {
            // With no restricted groups, visibility depends only on the logged-in user check and
            // noAccessOnGroups.
            return countAllEventBasedExcludedGroupsInternal(startDate, endDate, loggedInUserUuid, noAccessOnGroups);
        } else {
            // With a non-empty restricted set, other users' deliveries need a party in one of
            // these groups as well as no party in noAccessOnGroups.
            return countAllEventBasedExcludedGroupsAndIncludedGroupsInternal(startDate, endDate,
                    loggedInUserUuid, noAccessOnGroups, restrictedAccessOnGroups);
        }
    }

    /**
     * Counts event-based deliveries in the date range filtered by email address,
     * with group access dispatch.
     */
    default long countAllEventBasedByAddress(long startDate, long endDate, String address,
            Set<IUserGroup> noAccessOnGroups, Set<IUserGroup> restrictedAccessOnGroups, String loggedInUserUuid) {
        // Uses the same empty-set dispatch as countAllEventBased, with the address prefix filter
        // added in both branches.
        if (restrictedAccessOnGroups.isEmpty()) {
            // Excluded-groups-only count, also matching the address against remote recipient
            // emails.
            return countAllEventBasedByAddressExcludedGroupsInternal(startDate, endDate, address,
                    loggedInUserUuid, noAccessOnGroups);
        } else {
            // Count that applies both group filters and the address prefix filter.
            return countAllEventBasedByAddressExcludedAndIncludedGroupsInternal(startDate, endDate, address,
                    loggedInUserUuid, noAccessOnGroups, restrictedAccessOnGroups);
        }
    }

    /**
     * Paginated event-based delivery report entities with group access dispatch.
     * Dispatches to excluded-groups-only or excluded+included groups depending on whether there are
     * restricted-access groups.
     */
    default Slice<DeliveryInfoReportEntity> findReportEntitiesEventBased(long startDate, long endDate,
            Set<IUserGroup> noAccessOnGroups, Set<IUserGroup> restrictedAccessOnGroups,
            String loggedInUserUuid,
            DeliveryEventType eventType,
            Pageable pageable) {
        // Mirrors the dispatch in countAllEventBased, so a slice and its total use the same filter
        // when both get the same group sets and user.
        if (restrictedAccessOnGroups.isEmpty()) {
            // eventType selects which event rows feed the per-delivery event count and latest
            // event time in each DeliveryInfoReportEntity.
            return findReportEntitiesEventBasedExcludedGroupsInternal(startDate, endDate, loggedInUserUuid,
                    noAccessOnGroups, eventType, pageable);
        } else {
            // Applies both group filters. Deliveries with only a remote recipient still pass
            // through the sender's groups.
            return findReportEntitiesEventBasedExcludedAndIncludedGroupsInternal(startDate, endDate,
                    loggedInUserUuid, noAccessOnGroups, restrictedAccessOnGroups, eventType, pageable);
        }
    }

    /**
     * Paginated event-based delivery report filtered by email address, with group access dispatch.
     * Dispatches to excluded-groups-only or excluded+included groups depending on whether there are
     * restricted-access groups.
     */
    default Slice<DeliveryInfoReportEntity> findReportEntitiesEventBasedByAddress(long startDate, long endDate,
            String address, Set<IUserGroup> noAccessOnGroups, Set<IUserGroup> restrictedAccessOnGroups,
            String loggedInUserUuid,
            DeliveryEventType eventType,
            Pageable pageable) {
        // Address variant of findReportEntitiesEventBased, with the same rule for empty and
        // non-empty restricted sets.
        if (restrictedAccessOnGroups.isEmpty()) {
            // Prefix-matches address against the sender, the local recipient and the remote
            // recipient email.
            return findReportEntitiesEventBasedByAddressExcludedGroupsInternal(startDate, endDate, address,
                    loggedInUserUuid, noAccessOnGroups, eventType, pageable);
        } else {
            // Adds the included-groups clause to the address-filtered report.
            return findReportEntitiesEventBasedByAddressExcludedAndIncludedGroupsInternal(startDate, endDate,
                    address, loggedInUserUuid, noAccessOnGroups, restrictedAccessOnGroups, eventType, pageable);
        }
    }

    /**
     * Created-date listing of deliveries with a local recipient. It uses the same empty-set
     * dispatch as the event-based methods, and its counts are the matching
     * countAllByCreatedDateBetween methods.
     */
    default Slice<IDelivery> findAllByCreatedDateBetweenAndRecipientIsNotNull(long startDate,
                                                                              long endDate,
                                                                              Set<IUserGroup> noAccessOnGroups,
                                                                              Set<IUserGroup> restrictedAccessOnGroups,
                                                                              String loggedInUserUuid,
                                                                              Pageable pageable) {
        // A null restrictedAccessOnGroups throws a NullPointerException here.
        if (restrictedAccessOnGroups.isEmpty()) {
            // Applies only the user check and noAccessOnGroups.
            return findAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsInternal(startDate,
                    endDate,
                    loggedInUserUuid,
                    noAccessOnGroups,
                    pageable);
        } else {
            // Also requires a party in one of the restricted-access groups for deliveries that are
            // not the user's own.
            return findAllByCreatedDateBetweenAndRecipientIsNotNullExcludedGroupsAndIncludedGroupsInternal(startDate,
                    endDate,
                    loggedInUserUuid,
                    noAccessOnGroups,
                    restrictedAccessOnGroups,
                    pageable);
        }
    }


    /**
     * Prefix address search over deliveries with a local recipient, dispatched like
     * findAllByCreatedDateBetweenAndRecipientIsNotNull.
     */
    default Slice<IDelivery> findAllByCreatedDateBetweenAndAnyAddressContains(long startDate,
                                                                              long endDate,
                                                                              String address,
                                                                              Set<IUserGroup> noAccessOnGroups,
                                                                              Set<IUserGroup> restrictedAccessOnGroups,
                                                                              String loggedInUserUuid,
                                                                              Pageable pageable) {
        // An empty restricted set selects the excluded-groups-only query.
        if (restrictedAccessOnGroups.isEmpty()) {
            // Matches addresses that start with the given text, subject to the excluded-groups
            // check.
            return findAllByCreatedDateBetweenAndAnyAddressContainsExcludedGroupsInternal(startDate,
                    endDate,
                    address,
                    loggedInUserUuid,
                    noAccessOnGroups,
                    pageable);
        } else {
            // Adds the included-groups requirement to the address search.
            return findAllByCreatedDateBetweenAndAnyAddressContainsExcludedGroupsAndIncludedGroupsInternal(startDate,
                    endDate,
                    address,
                    loggedInUserUuid,
                    noAccessOnGroups,
                    restrictedAccessOnGroups,
                    pageable);
        }
    }
}
