/*
 * Wires three beans around one shared statistics holder: a contributor that recomputes and stores
 * statistics, and a binder that registers gauges reading from that holder. Gauges compute nothing
 * themselves; each applies an extractor function to whatever the holder currently exposes. Several
 * gauges share a metric name and differ only by their `state`, `e2ee` or `versions` tag, so
 * together they form one family of series.
 */
package com.dravanix.reporting.domain.dataroomusage.infrastructure;

import com.dravanix.reporting.domain.dataroomusage.application.ComputeDataroomUsageStatisticsService;
import com.dravanix.reporting.domain.dataroomusage.model.DataroomUsageStatistics;
import com.dravanix.reporting.domain.usagestatistics.infrastructure.UsageMetrics;
import com.dravanix.reporting.domain.usagestatistics.infrastructure.UsageStatisticsContributor;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.function.ToDoubleFunction;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Publishes the SecuRooms usage statistics as Micrometer gauges. The statistics are computed by
 * {@link ComputeDataroomUsageStatisticsService} and held in a {@link UsageMetrics}; the
 * {@code dataroom} usage statistics contributor refreshes them and the gauges read from there.
 */
@Configuration(proxyBeanMethods = false)
public class DataroomUsageMetricsConfiguration {

    /**
     * Tag keys and values shared by the gauges, so that series with the same name are
     * distinguished only by these labels.
     */
    private static final String TAG_STATE = "state";
    private static final String TAG_E2EE = "e2ee";
    private static final String TAG_VERSIONS = "versions";
    private static final String STATE_ACTIVE = "active";
    private static final String STATE_TRASHED = "trashed";

    /**
     * Because `proxyBeanMethods` is false, the other beans must receive this holder as an injected
     * parameter. Calling this method directly would create a separate, unshared instance.
     */
    @Bean
    UsageMetrics<DataroomUsageStatistics> dataroomUsageMetrics() {
        return new UsageMetrics<>();
    }

    @Bean
    UsageStatisticsContributor dataroomUsageStatisticsContributor(
            ComputeDataroomUsageStatisticsService computeDataroomUsageStatisticsService,
            UsageMetrics<DataroomUsageStatistics> metrics) {
        // `compute` runs synchronously inside the callback, and `update` stores its result for the
        // gauges; when the callback runs is decided by the contributor's caller.
        return UsageStatisticsContributor.of("dataroom", () -> {
            metrics.update(computeDataroomUsageStatisticsService.compute());
        });
    }

    @Bean
    MeterBinder dataroomUsageMeterBinder(UsageMetrics<DataroomUsageStatistics> metrics) {
        // Invoked with a registry at bind time. Every gauge registered here keeps a reference to
        // the same holder.
        return registry -> {
            // These four calls cover every combination of state and encryption; for example,
            // active encrypted datarooms are reported with state=active and e2ee=true.
            dataroomCount(registry, metrics, STATE_ACTIVE, "true", s -> s.datarooms().activeEncrypted());
            dataroomCount(registry, metrics, STATE_ACTIVE, "false", s -> s.datarooms().activePlain());
            dataroomCount(registry, metrics, STATE_TRASHED, "true", s -> s.datarooms().trashedEncrypted());
            dataroomCount(registry, metrics, STATE_TRASHED, "false", s -> s.datarooms().trashedPlain());

            // Only an active series exists for member count, but the `state` tag is still set to
            // match the folder and file counts.
            gauge(registry, metrics, "st_dataroom_member_count", "Total number of dataroom memberships across active datarooms, counting a member once per dataroom and excluding pending invitations",
                    s -> s.members().active(), TAG_STATE, STATE_ACTIVE);
            // Per-dataroom maximum gauges carry no tags.
            gauge(registry, metrics, "st_dataroom_members_per_dataroom_max", "Maximum number of distinct members in a single active dataroom, excluding pending invitations",
                    s -> s.members().maxPerActiveDataroom());

            gauge(registry, metrics, "st_dataroom_folder_count", "Total number of folders in active datarooms",
                    s -> s.folders().active(), TAG_STATE, STATE_ACTIVE);
            // Same name as the previous gauge; only the `state` tag value separates the trashed
            // series from the active one.
            gauge(registry, metrics, "st_dataroom_folder_count", "Total number of folders in the trash bin, including those of soft-deleted datarooms",
                    s -> s.folders().trashed(), TAG_STATE, STATE_TRASHED);
            gauge(registry, metrics, "st_dataroom_folders_per_dataroom_max", "Maximum number of folders in a single active dataroom",
                    s -> s.folders().maxPerActiveDataroom());

            gauge(registry, metrics, "st_dataroom_file_count", "Total number of files (latest versions) in active datarooms",
                    s -> s.files().active(), TAG_STATE, STATE_ACTIVE);
            gauge(registry, metrics, "st_dataroom_file_count", "Total number of files in the trash bin, including those of soft-deleted datarooms",
                    s -> s.files().trashed(), TAG_STATE, STATE_TRASHED);
            gauge(registry, metrics, "st_dataroom_files_per_dataroom_max", "Maximum number of files (latest versions) in a single active dataroom",
                    s -> s.files().maxPerActiveDataroom());

            // Each call registers a total and a maximum gauge, both tagged with either
            // versions=latest or versions=all.
            storageBytes(registry, metrics, "latest", s -> s.storageBytesLatestVersions().total(),
                    s -> s.storageBytesLatestVersions().maxPerActiveDataroom());
            storageBytes(registry, metrics, "all", s -> s.storageBytesAllVersions().total(),
                    s -> s.storageBytesAllVersions().maxPerActiveDataroom());

            // Method references read top-level fields of the statistics directly, without a nested
            // group.
            gauge(registry, metrics, "st_dataroom_trash_storage_bytes", "Accumulated storage occupied by all files in the trash bin, including those of soft-deleted datarooms",
                    DataroomUsageStatistics::trashedFileBytes);
            gauge(registry, metrics, "st_dataroom_largest_file_bytes", "Storage occupied by the largest single file version in an active dataroom",
                    DataroomUsageStatistics::largestFileBytes);

            gauge(registry, metrics, "st_dataroom_unfinished_upload_without_cleanup_count", "Number of file versions still intended for sharing or uploaded that have no scheduled cleanup, so they are never removed",
                    DataroomUsageStatistics::unfinishedUploadsWithoutCleanup);

            // Registered directly rather than through `gauge` because it reads the holder's
            // success time instead of a statistics field. It carries no tags.
            Gauge.builder("st_dataroom_usage_statistics_last_success_timestamp_seconds", metrics, UsageMetrics::readLastSuccessEpochSeconds)
                    .description("Unix time at which the exported SecuRooms usage statistics were last computed successfully")
                    .register(registry);
        };
    }

    /**
     * Fixes the name and description of the dataroom count and adds both the `state` and `e2ee`
     * tags.
     */
    private static void dataroomCount(MeterRegistry registry, UsageMetrics<DataroomUsageStatistics> metrics,
                                      String state, String e2ee, ToDoubleFunction<DataroomUsageStatistics> extractor) {
        gauge(registry, metrics, "st_dataroom_count", "Number of datarooms", extractor, TAG_STATE, state, TAG_E2EE, e2ee);
    }

    /**
     * Registers two gauges per call, each tagged with the given `versions` value.
     */
    private static void storageBytes(MeterRegistry registry, UsageMetrics<DataroomUsageStatistics> metrics, String versions,
                                     ToDoubleFunction<DataroomUsageStatistics> total, ToDoubleFunction<DataroomUsageStatistics> max) {
        gauge(registry, metrics, "st_dataroom_storage_bytes", "Accumulated storage occupied across all active datarooms",
                total, TAG_VERSIONS, versions);
        gauge(registry, metrics, "st_dataroom_storage_bytes_per_dataroom_max", "Storage occupied by the largest active dataroom",
                max, TAG_VERSIONS, versions);
    }

    /**
     * `tags` must alternate key and value, for example `state`, `active`, `e2ee`, `true`.
     * Micrometer holds the state object only weakly, and the holder stays reachable here as a
     * Spring bean.
     */
    private static void gauge(MeterRegistry registry, UsageMetrics<DataroomUsageStatistics> metrics, String name,
                              String description, ToDoubleFunction<DataroomUsageStatistics> extractor, String... tags) {
        Gauge.builder(name, metrics, m -> m.read(extractor))
                .description(description)
                .tags(tags)
                .register(registry);
    }
}
