/*
 * Gathers installation-wide dataroom usage by running aggregate native SQL through the Hibernate
 * Session behind the injected EntityManager. compute runs one single-row query per group of
 * figures and maps each row onto a small private record. It also calls dataroomCounts, which folds
 * a grouped query into four counters, and builds one DataroomUsageStatistics from the results.
 * Per-dataroom maxima come from an outer SUM/MAX over an inner query grouped by dataroom, and
 * toLong turns the NULLs those aggregates give over no rows into zero.
 */
package com.dravanix.reporting.domain.dataroomusage.infrastructure;

import com.dravanix.reporting.domain.dataroomusage.model.DataroomUsageStatistics;
import com.dravanix.reporting.domain.dataroomusage.model.UsageStatistics;

import jakarta.persistence.EntityManager;

import lombok.RequiredArgsConstructor;

import org.hibernate.Session;

/** Computes the dataroom usage statistics with aggregate native queries. */
@RequiredArgsConstructor
public class UsageStatisticsDatabaseRepository implements UsageStatistics {

    private final EntityManager entityManager;

    @Override
    public DataroomUsageStatistics compute() {
        // Each SELECT lists its columns in the same order as the components of the record it
        // fills, for example SUM then MAX read as total then maximum, so the two must be reordered
        // together.
        var memberTotals = singleRow(MEMBERS_PER_ACTIVE_DATAROOM, Totals.class);
        var folderTotals = singleRow(ACTIVE_FOLDERS_PER_DATAROOM, Totals.class);
        var latestFiles = singleRow(ACTIVE_LATEST_VERSION_FILES_PER_DATAROOM, LatestFiles.class);
        var allVersionBytes = singleRow(ALL_VERSION_BYTES_PER_DATAROOM, AllVersionBytes.class);
        // TRASHED_FILES counts distinct version sets but sums the size of every deleted row, so
        // one set with deleted versions of 10 and 20 bytes adds 1 to the count and 30 to the
        // bytes.
        var trashedFiles = singleRow(TRASHED_FILES, TrashedFiles.class);
        // COUNT(*) always yields one non-null value, which is why this result alone is unboxed
        // directly instead of going through toLong.
        long unfinishedWithoutCleanup = singleRow(UNFINISHED_UPLOADS_WITHOUT_CLEANUP, Long.class);

        return new DataroomUsageStatistics(
                dataroomCounts(),
                new DataroomUsageStatistics.MemberCounts(
                        toLong(memberTotals.total()), toLong(memberTotals.maximum())),
                new DataroomUsageStatistics.ContentCounts(
                        toLong(folderTotals.total()),
                        singleRow(TRASHED_FOLDER_COUNT, Long.class),
                        toLong(folderTotals.maximum())),
                new DataroomUsageStatistics.ContentCounts(
                        toLong(latestFiles.count()),
                        toLong(trashedFiles.count()),
                        toLong(latestFiles.maximumCount())),
                new DataroomUsageStatistics.StorageBytes(
                        toLong(latestFiles.bytes()), toLong(latestFiles.maximumBytes())),
                new DataroomUsageStatistics.StorageBytes(
                        toLong(allVersionBytes.total()), toLong(allVersionBytes.maximum())),
                toLong(trashedFiles.bytes()),
                toLong(allVersionBytes.largestFile()),
                unfinishedWithoutCleanup);
    }

    /**
     * A STATE other than AVAILABLE, null included, counts as trashed, and an ENCRYPTED that is not
     * TRUE, null included, counts as plain; rows (true, AVAILABLE, 3), (false, DELETED, 2) and
     * (null, AVAILABLE, 1) give 3, 1, 0 and 2.
     */
    private DataroomUsageStatistics.DataroomCounts dataroomCounts() {
        // addScalar names must match the column labels of DATAROOM_COUNTS, alias dataroomCount
        // included, and fix each column's Java type in the order the DataroomCount components
        // expect.
        var rows = session()
                .createNativeQuery(DATAROOM_COUNTS, DataroomCount.class)
                .addScalar("ENCRYPTED", Boolean.class)
                .addScalar("STATE", String.class)
                .addScalar("dataroomCount", Long.class)
                .getResultList();

        long activeEncrypted = 0, activePlain = 0, trashedEncrypted = 0, trashedPlain = 0;
        for (var row : rows) {
            boolean encrypted = Boolean.TRUE.equals(row.encrypted());
            boolean available = "AVAILABLE".equals(row.state());
            long count = row.count();
            if (available) {
                if (encrypted) activeEncrypted += count; else activePlain += count;
            } else {
                if (encrypted) trashedEncrypted += count; else trashedPlain += count;
            }
        }
        return new DataroomUsageStatistics.DataroomCounts(
                activeEncrypted, activePlain, trashedEncrypted, trashedPlain);
    }

    public record DataroomCount(Boolean encrypted, String state, Long count) {}

    private <T> T singleRow(String sql, Class<T> resultType) {
        return session().createNativeQuery(sql, resultType).getSingleResult();
    }

    private Session session() {
        return entityManager.unwrap(Session.class);
    }

    /**
     * SUM and MAX over an empty inner query return NULL, so with no active dataroom every total
     * and maximum becomes 0; Number also accepts whatever numeric type the database reports for an
     * aggregate.
     */
    private static long toLong(Number number) {
        return number == null ? 0 : number.longValue();
    }

    private record Totals(Number total, Number maximum) {}

    private record LatestFiles(Number count, Number maximumCount, Number bytes, Number maximumBytes) {}

    private record AllVersionBytes(Number total, Number maximum, Number largestFile) {}

    private record TrashedFiles(Number count, Number bytes) {}

    /**
     * Spliced into the SQL text by formatted rather than bound as a parameter, so it must stay a
     * valid list of SQL string literals.
     */
    private static final String VISIBLE_FILE_STATES = "'ACCESSIBLE', 'SHARED'";

    private static final String DATAROOM_COUNTS = """
            SELECT ENCRYPTED, STATE, COUNT(*) AS dataroomCount
            FROM DATAROOMDATABASEENTITY
            GROUP BY ENCRYPTED, STATE
            """;

    /**
     * Counts distinct users per active dataroom, so several roles in one dataroom count once
     * there, while a user in two datarooms counts twice in the sum; datarooms without role
     * assignments yield no inner row and cannot lower the maximum.
     */
    private static final String MEMBERS_PER_ACTIVE_DATAROOM = """
            SELECT SUM(memberCount), MAX(memberCount) FROM (
              SELECT COUNT(DISTINCT aar.TOSECUTRANSFERUSERID) AS memberCount
              FROM ASSIGNEDACCESSROLEDATABASEENTITY aar
              JOIN DATAROOMDATABASEENTITY d ON d.DATAROOMID = aar.FORDATAROOMID
              WHERE d.STATE = 'AVAILABLE'
              GROUP BY aar.FORDATAROOMID
            ) memberCounts
            """;

    private static final String ACTIVE_FOLDERS_PER_DATAROOM = """
            SELECT SUM(folderCount), MAX(folderCount) FROM (
              SELECT COUNT(*) AS folderCount
              FROM FOLDERDATABASEENTITY f
              JOIN DATAROOMDATABASEENTITY d ON d.DATAROOMID = f.DATAROOMID
              WHERE d.STATE = 'AVAILABLE' AND f.STATUS = 'AVAILABLE'
              GROUP BY f.DATAROOMID
            ) folderCounts
            """;

    /**
     * Unlike the active folder count, this counts deleted folders in every dataroom, whatever that
     * dataroom's state.
     */
    private static final String TRASHED_FOLDER_COUNT = """
            SELECT COUNT(*) FROM FOLDERDATABASEENTITY WHERE STATUS = 'DELETED'
            """;

    /** The latest version of each accessible file, counted once per version set. */
    private static final String ACTIVE_LATEST_VERSION_FILES_PER_DATAROOM = """
            SELECT SUM(fileCount), MAX(fileCount), SUM(sizeBytes), MAX(sizeBytes) FROM (
              SELECT COUNT(*) AS fileCount, COALESCE(SUM(f.SIZE), 0) AS sizeBytes
              FROM FILEDATABASEENTITY f
              JOIN DATAROOMDATABASEENTITY d ON d.DATAROOMID = f.CONTAININGDATAROOM
              WHERE d.STATE = 'AVAILABLE' AND f.STATE IN (%s)
                AND NOT EXISTS (
                  SELECT 1 FROM FILEDATABASEENTITY newer
                  WHERE newer.FILEVERSIONSETID = f.FILEVERSIONSETID
                    AND newer.STATE IN (%s)
                    AND newer.FILEVERSION > f.FILEVERSION
                )
              GROUP BY f.CONTAININGDATAROOM
            ) perDataroom
            """.formatted(VISIBLE_FILE_STATES, VISIBLE_FILE_STATES);

    /**
     * Sums every visible version, not just the latest, so three versions of 5 bytes each add 15;
     * largestFileBytes is the biggest single version in any active dataroom.
     */
    private static final String ALL_VERSION_BYTES_PER_DATAROOM = """
            SELECT SUM(sizeBytes), MAX(sizeBytes), MAX(largestFileBytes) FROM (
              SELECT COALESCE(SUM(f.SIZE), 0) AS sizeBytes, COALESCE(MAX(f.SIZE), 0) AS largestFileBytes
              FROM FILEDATABASEENTITY f
              JOIN DATAROOMDATABASEENTITY d ON d.DATAROOMID = f.CONTAININGDATAROOM
              WHERE d.STATE = 'AVAILABLE' AND f.STATE IN (%s)
              GROUP BY f.CONTAININGDATAROOM
            ) perDataroom
            """.formatted(VISIBLE_FILE_STATES);

    /** Trashed files are counted only once per version set. */
    private static final String TRASHED_FILES = """
            SELECT COUNT(DISTINCT FILEVERSIONSETID), COALESCE(SUM(SIZE), 0)
            FROM FILEDATABASEENTITY WHERE STATE = 'DELETED'
            """;

    /** Files still in an unfinished upload state and without a cleanup entry. */
    private static final String UNFINISHED_UPLOADS_WITHOUT_CLEANUP = """
            SELECT COUNT(*) FROM FILEDATABASEENTITY f
            WHERE f.STATE IN ('INTENDED_FOR_SHARING', 'UPLOADED')
              AND NOT EXISTS (
                SELECT 1 FROM FILECLEANUPDATABASEENTITY c WHERE c.FILEID = f.FILEID
              )
            """;
}
