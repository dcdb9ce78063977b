/*
 * Immutable snapshot of dataroom usage across the installation, with nested records grouping the
 * figures one compute call fills.
 */
package com.dravanix.reporting.domain.dataroomusage.model;

/** Aggregate dataroom usage of a whole installation. */
public record DataroomUsageStatistics(
        DataroomCounts datarooms,
        MemberCounts members,
        ContentCounts folders,
        ContentCounts files,
        StorageBytes storageBytesLatestVersions,
        StorageBytes storageBytesAllVersions,
        long trashedFileBytes,
        long largestFileBytes,
        long unfinishedUploadsWithoutCleanup) {

    /** Datarooms split along two axes: encrypted versus plain, and active versus trashed. */
    public record DataroomCounts(
            long activeEncrypted, long activePlain, long trashedEncrypted, long trashedPlain) {}

    /** The maximum is per active dataroom; zero when the installation has no active dataroom. */
    public record MemberCounts(long active, long maxPerActiveDataroom) {}

    /**
     * As the repository fills it, trashed spans all datarooms, while the maximum covers only
     * active datarooms holding at least one item.
     */
    public record ContentCounts(long active, long trashed, long maxPerActiveDataroom) {}

    public record StorageBytes(long total, long maxPerActiveDataroom) {}
}
