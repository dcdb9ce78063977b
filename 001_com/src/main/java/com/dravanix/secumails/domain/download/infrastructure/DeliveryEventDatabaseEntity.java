/*
 * One row of the delivery event log (table DELIVERY_EVENT): what happened to a delivery, when
 * (epoch milliseconds), for which user, and whether it happened here or on a peer server. The
 * uuids are stored as 16-byte binaries, the form UUID_TO_BIN gives, because the report queries
 * and the migrations that backfill the log compare them that way; the event's own uuid is the key.
 * The migrations also record the download ticket an event was made from, to run only once.
 */
package com.dravanix.secumails.domain.download.infrastructure;

import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.secumails.domain.download.model.Origin;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "delivery_event", indexes = {
        @Index(name = "IDX_DELIVERY_EVENT_DELIVERY", columnList = "delivery_uuid, event_type"),
        @Index(name = "IDX_DELIVERY_EVENT_HAPPENED", columnList = "event_type, happened_at")
})
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
@Getter
public class DeliveryEventDatabaseEntity {

    @Id
    @Column(name = "uuid", length = 16)
    private UUID uuid;

    @Column(name = "delivery_uuid", length = 16, nullable = false)
    private UUID deliveryUuid;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "event_type", length = 32, nullable = false)
    private DeliveryEventType eventType;

    @Column(name = "happened_at", nullable = false)
    private long happenedAt;

    @Column(name = "user_uuid", length = 16)
    private UUID userUuid;

    @Column(name = "user_email")
    private String userEmail;

    @Enumerated(EnumType.STRING)
    @JdbcTypeCode(SqlTypes.VARCHAR)
    @Column(name = "origin", length = 16, nullable = false)
    private Origin origin;

    @Column(name = "origin_url", length = 2048)
    private String originUrl;

    @Column(name = "download_ticket_uuid", length = 36)
    private String downloadTicketUuid;
}
