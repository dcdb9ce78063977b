/*
 * One entry of the download protocol (table DOWNLOAD_PROTOCOL): when (epoch milliseconds) and from
 * which ip address a delivery's download started, who downloaded it, who sent it, its subject and
 * its file names (table DOWNLOAD_PROTOCOL_FILE, in order). Uuids are 16-byte binaries as in
 * DELIVERY_EVENT; the entry's own uuid is the key.
 */
package com.dravanix.secumails.domain.protocol.infrastructure;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Entity
@Table(name = "download_protocol", indexes = @Index(name = "IDX_DOWNLOAD_PROTOCOL_DOWNLOADED", columnList = "downloaded_at"))
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
@Getter
public class DownloadProtocolDatabaseEntity {

    @Id
    @Column(name = "uuid", length = 16)
    private UUID uuid;

    @Column(name = "downloaded_at", nullable = false)
    private long downloadedAt;

    @Column(name = "ip_address", length = 45)
    private String ipAddress;

    @Column(name = "user_uuid", length = 16)
    private UUID userUuid;

    @Column(name = "user_email")
    private String userEmail;

    @Column(name = "sender_uuid", length = 16)
    private UUID senderUuid;

    @Column(name = "sender_email")
    private String senderEmail;

    @Column(name = "subject", length = 1024)
    private String subject;

    @ElementCollection(fetch = FetchType.LAZY)
    @CollectionTable(name = "download_protocol_file", joinColumns = @JoinColumn(name = "download_protocol_uuid"))
    @OrderColumn(name = "file_order")
    @Column(name = "file_name")
    private List<String> fileNames = new ArrayList<>();
}
