/*
 * Works out the monthly delivery figures: for each calendar month of the period and each report
 * scope (the display security level, and 10 for all levels together) the deliveries created, their
 * distinct senders and recipients, the downloads made in the month, and the files and bytes of the
 * shares created in the month.
 */
package com.dravanix.server.service;

import com.dravanix.info.IDeliveryReportInfo;
import com.dravanix.model.IDeliveryReport;
import com.dravanix.secumails.domain.download.model.DeliveryEventType;
import com.dravanix.server.manager.report.generic.TimePeriod;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.service.IQuickReportService;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each month runs four JPQL queries. Per-level figures are added into their report scope and then
 * summed into scope 10, except senders and recipients, which are recounted distinct across all
 * levels.
 */
@Service
public class QuickReportServiceImpl implements IQuickReportService {

    /**
     * This is the scope of the row that covers every level; that row is always appended after the
     * per-scope rows.
     */
    static final int ALL_LEVELS_SCOPE = 10;

    /**
     * The get-named methods expose the record components under the accessor names IDeliveryReport
     * declares.
     */
    private record DeliveryReport(int scope, long senderCount, long recipientCount, long downloadsCount, long deliveryCount,
                                  long fileCount, long fileSizeSum) implements IDeliveryReport {
        public int getScope() { return scope; }
        public long getSenderCount() { return senderCount; }
        public long getRecipientCount() { return recipientCount; }
        public long getDownloadsCount() { return downloadsCount; }
        public long getDeliveryCount() { return deliveryCount; }
        public long getFileCount() { return fileCount; }
        public long getFileSizeSum() { return fileSizeSum; }
    }

    private record DeliveryReportInfo(String formattedDate, List<IDeliveryReport> reports) implements IDeliveryReportInfo {
        public String getFormattedDate() { return formattedDate; }
        public List<IDeliveryReport> getReports() { return reports; }
    }

    /**
     * Only deliveries with a local recipient or a remote delivery uuid count. The sender is the
     * originator's address when present, otherwise the sender's; the recipient is the local
     * address, otherwise remoteRecipientEmail. Rows are grouped by security level.
     */
    private static final String DELIVERIES = """
            SELECT d.securityLevel, COUNT(d), COUNT(DISTINCT COALESCE(originator.address, sender.address)),
              COUNT(DISTINCT COALESCE(recipient.address, d.remoteRecipientEmail))
            FROM Delivery d LEFT JOIN d.originator originator LEFT JOIN d.sender sender LEFT JOIN d.recipient recipient
            WHERE d.createdDate BETWEEN :start AND :end AND (d.recipient IS NOT NULL OR d.remoteDeliveryUuid IS NOT NULL)
            GROUP BY d.securityLevel""";
    /**
     * This uses the same filter and expressions as DELIVERIES but without GROUP BY, so it yields
     * one row whose distinct counts span all levels.
     */
    private static final String DELIVERY_PEOPLE = """
            SELECT COUNT(DISTINCT COALESCE(originator.address, sender.address)),
              COUNT(DISTINCT COALESCE(recipient.address, d.remoteRecipientEmail))
            FROM Delivery d LEFT JOIN d.originator originator LEFT JOIN d.sender sender LEFT JOIN d.recipient recipient
            WHERE d.createdDate BETWEEN :start AND :end AND (d.recipient IS NOT NULL OR d.remoteDeliveryUuid IS NOT NULL)""";
    /**
     * Events are matched to deliveries by converting the delivery's uuid with the database
     * function UUID_TO_BIN. The month filter applies to when the event happened, not when the
     * delivery was created.
     */
    private static final String DOWNLOADS = """
            SELECT d.securityLevel, COUNT(e) FROM DeliveryEventDatabaseEntity e, Delivery d
            WHERE e.deliveryUuid = function('UUID_TO_BIN', d.uuid) AND e.eventType = :eventType
              AND e.happenedAt BETWEEN :start AND :end
            GROUP BY d.securityLevel""";
    /**
     * This counts the file nodes of shares created in the month; COALESCE turns a sum over no
     * files into 0.
     */
    private static final String FILES = """
            SELECT ds.securityLevel, COUNT(f), COALESCE(SUM(f.contentLength), 0) FROM FileNode f, DeliveryShare ds
            WHERE f.shareId = ds.id AND ds.createdDate BETWEEN :start AND :end
            GROUP BY ds.securityLevel""";

    @PersistenceContext
    private EntityManager entityManager;

    @Override
    @Transactional(readOnly = true)
    public List<IDeliveryReportInfo> getMonthlyDeliveryReports(long startDate, long endDate) {
        List<IDeliveryReportInfo> infos = new ArrayList<>();
        // ReportUtil splits the period into months; each label is the month's start formatted with
        // UNIFORM_YEAR_MONTH_PATTERN.
        for (TimePeriod month : ReportUtil.createStartAndEndTimestampsOfMonth(startDate, endDate)) {
            infos.add(new DeliveryReportInfo(new SimpleDateFormat(ReportUtil.UNIFORM_YEAR_MONTH_PATTERN).format(month.startTimestamp()),
                    reportsOf(month)));
        }
        return infos;
    }

    private List<IDeliveryReport> reportsOf(TimePeriod month) {
        // scope -> senders, recipients, downloads, deliveries, files, bytes
        Map<Integer, long[]> figures = new TreeMap<>();
        // The figures use += because rows for different levels may map to the same scope, and
        // their counts add up.
        for (Object[] row : rows(DELIVERIES, month, false)) {
            long[] f = figuresOf(figures, row[0]);
            // JPQL COUNT yields Long, so the counts are cast directly; the SUM at 542 goes through
            // Number because its type follows the summed field.
            f[3] += (Long) row[1];
            f[0] += (Long) row[2];
            f[1] += (Long) row[3];
        }
        for (Object[] row : rows(DOWNLOADS, month, true)) {
            figuresOf(figures, row[0])[2] += (Long) row[1];
        }
        for (Object[] row : rows(FILES, month, false)) {
            long[] f = figuresOf(figures, row[0]);
            f[4] += (Long) row[1];
            f[5] += ((Number) row[2]).longValue();
        }
        List<IDeliveryReport> reports = new ArrayList<>();
        long[] all = new long[6];
        // The TreeMap hands out scopes in ascending order, so the per-scope reports are sorted.
        figures.forEach((scope, f) -> {
            reports.add(new DeliveryReport(scope, f[0], f[1], f[2], f[3], f[4], f[5]));
            for (int i = 0; i < all.length; i++) {
                all[i] += f[i];
            }
        });
        // Senders and recipients are counted distinct over all levels together.
        for (Object[] row : rows(DELIVERY_PEOPLE, month, false)) {
            // The single row replaces the summed counts. For example, a sender with deliveries at
            // two levels counts once in each level's row, which would sum to 2, but counts 1 here.
            all[0] = (Long) row[0];
            all[1] = (Long) row[1];
        }
        // A month with no data still gets this row with all zeros, since the ungrouped count query
        // returns one row of zeros.
        reports.add(new DeliveryReport(ALL_LEVELS_SCOPE, all[0], all[1], all[2], all[3], all[4], all[5]));
        return reports;
    }

    private static long[] figuresOf(Map<Integer, long[]> figures, Object securityLevel) {
        // A scope's zeroed six-slot array is created the first time any level maps to it.
        return figures.computeIfAbsent(ReportUtil.convertSecurityLevelToReportScope((Integer) securityLevel), _ -> new long[6]);
    }

    /**
     * eventType is bound only for DOWNLOADS, because JPA throws IllegalArgumentException when a
     * parameter the query does not declare is set.
     */
    private List<Object[]> rows(String jpql, TimePeriod month, boolean downloads) {
        var query = entityManager.createQuery(jpql, Object[].class)
                .setParameter("start", month.startTimestamp())
                .setParameter("end", month.endTimestamp());
        if (downloads) {
            query.setParameter("eventType", DeliveryEventType.DOWNLOADED);
        }
        return query.getResultList();
    }
}
