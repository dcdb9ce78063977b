/*
 * One row of the delivery report: a delivery with its sender and recipient addresses, dates,
 * share size, security level and subject, how often it was downloaded and when last. The
 * repository builds it in JPQL constructor expressions; the file names of the share are filled in
 * afterwards. The last download comes either as epoch milliseconds (delivery events) or as a date
 * (download tickets), and is kept as epoch milliseconds.
 */
package com.dravanix.server.info;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@ToString
public class DeliveryInfoReportEntity {

    /**
     * Sum of the content lengths of the share's files, in bytes.
     */
    private final Long totalSize;

    private final Long downloadCount;

    /**
     * Epoch milliseconds of the last download, null when there was none.
     */
    private final Long lastDownloadDate;

    private final String senderAddress;

    private final String recipientAddress;

    private final Long createdDate;

    private final Long shareId;

    private final Long shareCreatedDate;

    private final long shareExpirationPeriod;

    private final int securityLevel;

    private final String subject;

    /**
     * Names of the share's files, joined for display; null until set.
     */
    @Setter
    private String filenames;

    /**
     * For rows built from delivery events, whose time is stored as epoch milliseconds.
     */
    public DeliveryInfoReportEntity(Long totalSize, Long downloadCount, Long lastDownloadDate, String senderAddress,
                                    String recipientAddress, Long createdDate, Long shareId, Long shareCreatedDate,
                                    long shareExpirationPeriod, int securityLevel, String subject) {
        this.totalSize = totalSize;
        this.downloadCount = downloadCount;
        this.lastDownloadDate = lastDownloadDate;
        this.senderAddress = senderAddress;
        this.recipientAddress = recipientAddress;
        this.createdDate = createdDate;
        this.shareId = shareId;
        this.shareCreatedDate = shareCreatedDate;
        this.shareExpirationPeriod = shareExpirationPeriod;
        this.securityLevel = securityLevel;
        this.subject = subject;
    }

    /**
     * For rows built from download tickets, whose commit date is a {@link Date}.
     */
    public DeliveryInfoReportEntity(Long totalSize, Long downloadCount, Date lastDownload, String senderAddress,
                                    String recipientAddress, Long createdDate, Long shareId, Long shareCreatedDate,
                                    long shareExpirationPeriod, int securityLevel, String subject) {
        this(totalSize, downloadCount, lastDownload == null ? null : lastDownload.getTime(), senderAddress,
                recipientAddress, createdDate, shareId, shareCreatedDate, shareExpirationPeriod, securityLevel,
                subject);
    }
}
