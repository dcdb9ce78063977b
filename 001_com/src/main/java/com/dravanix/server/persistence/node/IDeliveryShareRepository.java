/*
 * Spring Data JPA repository for delivery shares, submit and form shares included, since they are
 * delivery shares too. Besides the lookups by uuid, delivery, delivery template and its message,
 * it pages the inbox (shares with a delivery to an address) and the outbox (shares a user created)
 * and counts a user's sent deliveries that the recipients have not opened yet. Delivery states run
 * from new (0) through notified (10) and consumed (20) to invalidated (45), done (50) and deleted
 * (60); a share past review (above 26) is ready for download.
 */
package com.dravanix.server.persistence.node;

import com.dravanix.server.manager.share.DeliveryShareRecipientProjection;
import com.dravanix.server.manager.share.DeliveryShareSenderProjection;
import com.dravanix.server.model.DeliveryShare;
import com.dravanix.server.model.IDeliveryShare;

import jakarta.persistence.LockModeType;
import jakarta.persistence.QueryHint;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Lock;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.jpa.repository.QueryHints;

public interface IDeliveryShareRepository extends JpaRepository<DeliveryShare, Long> {

    /**
     * No matching share gives null.
     */
    IDeliveryShare findByUuid(String uuid);

    /**
     * The share created by the given user, or null for an unknown uuid or another creator.
     */
    IDeliveryShare findByUuidAndCreatedBy(String uuid, String createdBy);

    /**
     * The share that holds the delivery, or null.
     */
    @Query("select share from DeliveryShare share join share.deliveries delivery where delivery.uuid = :deliveryUuid")
    IDeliveryShare findByDeliveryUuid(String deliveryUuid);

    /**
     * Locks the share's row until the caller's transaction ends, so concurrent updaters of the same
     * share are serialized; waiting stops after 5 seconds. It must run inside a transaction.
     */
    @Lock(LockModeType.PESSIMISTIC_WRITE)
    @Query("select share from DeliveryShare share where share.uuid = :uuid")
    @QueryHints(@QueryHint(name = "jakarta.persistence.lock.timeout", value = "5000"))
    Optional<IDeliveryShare> findByUuidForUpdate(String uuid);

    @Query("select share from DeliveryShare share join share.deliveryTemplate template where template.uuid = :deliveryTemplateUuid")
    IDeliveryShare findByDeliveryTemplateUuid(String deliveryTemplateUuid);

    /**
     * The share whose delivery template holds the message, or null.
     */
    @Query("select share from DeliveryShare share join share.deliveryTemplate template join template.message message"
            + " where message.uuid = :messageUuid")
    IDeliveryShare findByDeliveryTemplateMessageUuid(String messageUuid);

    /**
     * Empty for an unknown share.
     */
    @Query("select share.securityLevel from DeliveryShare share where share.uuid = :uuid")
    Optional<Integer> findSecurityLevelByUuid(String uuid);

    @Query("select share.uuid from DeliveryShare share where share.state = :state")
    Set<String> findAllUuidsByState(int state);

    @Query("select share from DeliveryShare share join share.shareMemberships membership"
            + " where membership.shareMember.uuid = :userUuid and membership.isOwner = true")
    List<IDeliveryShare> findAllByUserUuidAndIsOwnerTrue(String userUuid);

    /**
     * Deliveries to a recipient in shares the user owns that are not past notified (state 10 or
     * below), i.e. that no recipient has opened yet. The owner's own sender delivery has no
     * recipient and does not count.
     */
    @Query("select count(delivery) from DeliveryShare share join share.owner owner join owner.shareMember member"
            + " join share.deliveries delivery"
            + " where member.uuid = :userUuid and delivery.recipient is not null and delivery.state <= 10")
    int countByOwnerUserUuidAndStateMaximumNotifySent(String userUuid);

    /**
     * The inbox: shares with a delivery to the address whose state is at most the given one (10
     * for unopened deliveries, 20 to include consumed ones; invalidated, done and deleted
     * deliveries never show), in shares of at least the given state (27 for downloadable ones, 0
     * for all).
     */
    @Query("select share from DeliveryShare share join share.deliveries delivery join delivery.recipient recipient"
            + " where recipient.address = :recipientAddress and delivery.state <= :maximumDeliveryState"
            + " and share.state >= :minimumShareState")
    List<IDeliveryShare> findAllByRecipientAddressAndDeliveryStateAndDeliveryShareState(String recipientAddress, int maximumDeliveryState,
                                                                                       int minimumShareState, Pageable pageable);

    /**
     * The outbox: shares the user created, submit shares excepted, with at least one delivery whose
     * state is at most the given one. With downloadableOnly, only shares past the review state
     * (26) count.
     */
    @Query("select share from DeliveryShare share where share.createdBy = :userUuid and type(share) <> SubmitShare"
            + " and exists (select delivery from DeliveryShare other join other.deliveries delivery"
            + " where other = share and delivery.state <= :maximumDeliveryState)"
            + " and (:downloadableOnly = false or share.state > :reviewState)")
    List<IDeliveryShare> findAllByCreatedByAndDeliveryStateLessEqualsThanAndNoSubmitShare(String userUuid, int maximumDeliveryState,
                                                                                          boolean downloadableOnly, int reviewState,
                                                                                          Pageable pageable);

    /**
     * Every address the share was sent to, local recipients and recipients on other servers, in
     * the order the deliveries were made; the sender's own delivery has no recipient and is left
     * out.
     */
    @Query("select coalesce(recipient.address, delivery.remoteRecipientEmail) from DeliveryShare share"
            + " join share.deliveries delivery left join delivery.recipient recipient"
            + " where share.uuid = :deliveryShareUuid"
            + " and (recipient is not null or delivery.remoteRecipientEmail is not null)"
            + " order by delivery.id")
    List<String> findOriginalRecipientsByDeliveryShareId(String deliveryShareUuid);

    /**
     * The same addresses for several shares at once, one row per share id and address.
     */
    @Query("select share.id as deliveryShareId, coalesce(recipient.address, delivery.remoteRecipientEmail) as address"
            + " from DeliveryShare share join share.deliveries delivery left join delivery.recipient recipient"
            + " where share.id in :deliveryShareIds"
            + " and (recipient is not null or delivery.remoteRecipientEmail is not null)"
            + " order by share.id, delivery.id")
    List<DeliveryShareRecipientProjection> findOriginalRecipientsByDeliveryShareIds(List<Long> deliveryShareIds);

    /**
     * For each of the shares, who sent the delivery to the recipient address: the outside
     * originator where a partner system sent it, otherwise the sender; one row per delivery.
     */
    @Query("select share.id as deliveryShareId, coalesce(originator.address, sender.address) as address"
            + " from DeliveryShare share join share.deliveries delivery join delivery.recipient recipient"
            + " left join delivery.sender sender left join delivery.originator originator"
            + " where share.id in :deliveryShareIds and recipient.address = :recipientAddress"
            + " order by delivery.id")
    List<DeliveryShareSenderProjection> findSenderAddressesByDeliveryShareIdsAndRecipientAddress(List<Long> deliveryShareIds,
                                                                                                 String recipientAddress);
}
