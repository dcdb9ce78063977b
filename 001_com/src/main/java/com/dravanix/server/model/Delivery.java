/*
 * One delivery of a delivery share's message to one recipient. A local recipient is a user
 * (column RECIPIENT_ID); a delivery forwarded to another server has no local recipient and keeps
 * the remote address instead. Deliveries exchanged with a peer server carry the peer's uuid and
 * the sending server's uuid of the delivery. The state runs from new (0) through notified (10),
 * consumed (20) and invalidated (45) to done (50) and deleted from the inbox (60); the interaction
 * state records separately whether the recipient has taken the delivery in.
 */
package com.dravanix.server.model;

import com.dravanix.model.DeliveryInteractionState;
import com.dravanix.model.IDelivery;
import com.dravanix.model.IEntity;
import com.dravanix.model.IMessage;
import com.dravanix.model.IRecipient;
import com.dravanix.model.ISender;

import jakarta.persistence.Cacheable;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.Objects;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(indexes = {
        @Index(name = "IDX_DELIVERY_CREATEDDATE", columnList = "createdDate"),
        @Index(name = "IDX_DELIVERY_REMOTEDELIVERYUUID", columnList = "remote_delivery_uuid")
})
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE)
@NoArgsConstructor
@Getter
@Setter
public class Delivery extends BaseEntity implements IDelivery {

    private static final long serialVersionUID = 1L;

    /**
     * State of a delivery the recipient has consumed.
     */
    private static final int STATE_CONSUMED = 20;

    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private IRecipient recipient;

    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private ISender sender;

    /**
     * The outside sender a partner system sent the delivery for, or null.
     */
    @ManyToOne(targetEntity = User.class, fetch = FetchType.LAZY)
    private ISender originator;

    @ManyToOne(targetEntity = Message.class, fetch = FetchType.LAZY)
    private IMessage message;

    private int state;

    private int securityLevel;

    private Long createdDate = System.currentTimeMillis();

    @Column(length = 36)
    private String createdBy;

    private String language;

    /**
     * Address of the recipient on another server, for a forwarded delivery.
     */
    @Column(name = "remote_recipient_email")
    private String remoteRecipientEmail;

    @Column(name = "remote_delivery_uuid")
    private UUID remoteDeliveryUuid;

    /**
     * The peer server the delivery was exchanged with.
     */
    @Column(name = "peer_uuid")
    private UUID peerUuid;

    @Setter(lombok.AccessLevel.NONE)
    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(length = 32)
    private DeliveryInteractionState interactionState = DeliveryInteractionState.NOT_CONSUMED;

    @Setter(lombok.AccessLevel.NONE)
    @Column(length = 1024)
    private String disclaimerInformation;

    @Override
    public Class<? extends IEntity> getType() {
        return Delivery.class;
    }

    @Override
    public String getRecipientEmail() {
        return recipient != null ? recipient.getAddress() : remoteRecipientEmail;
    }

    @Override
    public ISender getOriginatorOrSender() {
        return originator != null ? originator : sender;
    }

    @Override
    public boolean isForwarded() {
        return recipient == null && remoteRecipientEmail != null;
    }

    @Override
    public boolean isSender(IRecipient candidate) {
        return sender != null && candidate != null && Objects.equals(sender.getUuid(), candidate.getUuid());
    }

    @Override
    public boolean isSenderRecipient() {
        return isSender(recipient);
    }

    /**
     * Marks the delivery as taken in by its recipient and moves a delivery that has not got so
     * far to the consumed state.
     */
    @Override
    public void markConsumed() {
        interactionState = DeliveryInteractionState.CONSUMED;
        if (state < STATE_CONSUMED) {
            state = STATE_CONSUMED;
        }
    }

    /**
     * Records that the recipient accepted the disclaimer: when (ISO-8601), from which address and
     * for which disclaimer text, as "acceptedAt;ip;disclaimerHash".
     */
    public void setDisclaimerInformation(Date acceptedAt, String ip, String disclaimerHash) {
        this.disclaimerInformation = String.join(";", acceptedAt.toInstant().toString(), ip, disclaimerHash);
    }

    @Override
    public boolean equals(Object obj) {
        return doEquals(this, obj, (Delivery delivery, Delivery other) -> Objects.equals(delivery.getUuid(), other.getUuid()));
    }

    @Override
    public int hashCode() {
        return doHashCode(getUuid());
    }
}
