/*
 * Publishes group usage statistics as Micrometer gauges backed by one shared UsageMetrics holder.
 * The contributor computes fresh statistics through the service and stores them with
 * metrics.update. The MeterBinder registers gauges whose value functions read from that holder
 * through extractors, so sampling a gauge never calls the service itself. Several figures share
 * one metric name and are told apart by a group or bucket tag. Reach figures report NaN when the
 * optional distribution is absent, and a separate gauge exposes the time of the last successful
 * update.
 */
package com.dravanix.reporting.domain.groupusage.infrastructure;

import com.dravanix.reporting.domain.groupusage.application.ComputeGroupUsageStatisticsService;
import com.dravanix.reporting.domain.groupusage.model.GroupUsageStatistics;
import com.dravanix.reporting.domain.usagestatistics.infrastructure.UsageMetrics;
import com.dravanix.reporting.domain.usagestatistics.infrastructure.UsageStatisticsContributor;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.binder.MeterBinder;

import java.util.Optional;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Bean methods receive their dependencies as parameters instead of calling one another, so Spring
 * needs no proxy to hand out shared singletons.
 */
@Configuration(proxyBeanMethods = false)
public class GroupUsageMetricsConfiguration {

    /**
     * Holds the same text as TAG_GROUP, but the two are separate constants, so renaming the
     * contributor leaves the tag key unchanged.
     */
    private static final String CONTRIBUTOR_NAME = "group";

    private static final String TAG_GROUP = "group";
    private static final String TAG_BUCKET = "bucket";

    /**
     * The one holder both beans below receive: the contributor writes into it and every gauge
     * reads from it, so it must remain a single instance.
     */
    @Bean
    UsageMetrics<GroupUsageStatistics> groupUsageMetrics() {
        return new UsageMetrics<>();
    }

    @Bean
    UsageStatisticsContributor groupUsageStatisticsContributor(
            ComputeGroupUsageStatisticsService service,
            UsageMetrics<GroupUsageStatistics> metrics) {
        // The service runs only when the contributor's action is invoked, not when this bean is
        // created.
        return UsageStatisticsContributor.of(
                CONTRIBUTOR_NAME, () -> metrics.update(service.compute()));
    }

    @Bean
    MeterBinder groupUsageMeterBinder(UsageMetrics<GroupUsageStatistics> metrics) {
        return registry -> {
            gauge(registry, metrics,
                    "st_group_count",
                    "Number of visible groups, excluding system-managed groups (e.g." +
                            " GROUP_ANONYMOUS, per-partner trust-network groups)",
                    GroupUsageStatistics::visibleGroupCount);

            // The four built-in groups share the metric st_group_builtin_member_count and differ
            // only in the group tag value.
            builtInMemberCount(registry, metrics, "root",
                    statistics -> statistics.builtInGroupMemberCounts().root());
            builtInMemberCount(registry, metrics, "admin",
                    statistics -> statistics.builtInGroupMemberCounts().admin());
            builtInMemberCount(registry, metrics, "employee",
                    statistics -> statistics.builtInGroupMemberCounts().employee());
            builtInMemberCount(registry, metrics, "guest",
                    statistics -> statistics.builtInGroupMemberCounts().guest());

            // The bucket text is only a label; which groups it counts comes from the extractor's
            // field, so both must change together.
            memberSizeBucket(registry, metrics, "1-5",
                    statistics -> statistics.memberSizeDistribution().size1To5());
            memberSizeBucket(registry, metrics, "6-10",
                    statistics -> statistics.memberSizeDistribution().size6To10());
            memberSizeBucket(registry, metrics, "11-25",
                    statistics -> statistics.memberSizeDistribution().size11To25());
            memberSizeBucket(registry, metrics, "26-50",
                    statistics -> statistics.memberSizeDistribution().size26To50());
            memberSizeBucket(registry, metrics, "51+",
                    statistics -> statistics.memberSizeDistribution().size51Plus());
            gauge(registry, metrics,
                    "st_group_member_size_min",
                    "Smallest member count across visible groups other than the four built-ins",
                    statistics -> statistics.memberSizeDistribution().min());
            gauge(registry, metrics,
                    "st_group_member_size_max",
                    "Largest member count across visible groups other than the four built-ins",
                    statistics -> statistics.memberSizeDistribution().max());
            gauge(registry, metrics,
                    "st_group_member_size_avg",
                    "Average member count across visible groups other than the four built-ins",
                    statistics -> statistics.memberSizeDistribution().average());

            // Pulled out once so every reach gauge reads the same Optional; when it is empty they
            // all report NaN, which keeps a missing distribution apart from a real zero.
            Function<GroupUsageStatistics, Optional<GroupUsageStatistics.DataroomReachDistribution>> reach =
                    statistics -> statistics.dataroomReachDistribution();
            reachBucket(registry, metrics, "0", statistics -> reach.apply(statistics).map(
                    GroupUsageStatistics.DataroomReachDistribution::reach0));
            reachBucket(registry, metrics, "1", statistics -> reach.apply(statistics).map(
                    GroupUsageStatistics.DataroomReachDistribution::reach1));
            reachBucket(registry, metrics, "2-3", statistics -> reach.apply(statistics).map(
                    GroupUsageStatistics.DataroomReachDistribution::reach2To3));
            reachBucket(registry, metrics, "4-6", statistics -> reach.apply(statistics).map(
                    GroupUsageStatistics.DataroomReachDistribution::reach4To6));
            reachBucket(registry, metrics, "7-10", statistics -> reach.apply(statistics).map(
                    GroupUsageStatistics.DataroomReachDistribution::reach7To10));
            reachBucket(registry, metrics, "11+", statistics -> reach.apply(statistics).map(
                    GroupUsageStatistics.DataroomReachDistribution::reach11Plus));
            // min and max are cast because a gauge value is a double.
            gauge(registry, metrics,
                    "st_group_dataroom_reach_min",
                    "Fewest datarooms any visible group can reach, skipped when the instance has no"
                            + " SecuRooms license",
                    statistics -> reach.apply(statistics)
                            .map(distribution -> (double) distribution.min())
                            .orElse(Double.NaN));
            gauge(registry, metrics,
                    "st_group_dataroom_reach_max",
                    "Most datarooms any visible group can reach, skipped when the instance has no"
                            + " SecuRooms license",
                    statistics -> reach.apply(statistics)
                            .map(distribution -> (double) distribution.max())
                            .orElse(Double.NaN));
            gauge(registry, metrics,
                    "st_group_dataroom_reach_avg",
                    "Average number of datarooms a visible group can reach, skipped when the"
                            + " instance has no SecuRooms license",
                    statistics -> reach.apply(statistics)
                            .map(GroupUsageStatistics.DataroomReachDistribution::average)
                            .orElse(Double.NaN));

            // Registered directly rather than through gauge because its value comes from
            // readLastSuccessEpochSeconds instead of a statistics extractor, and it carries no
            // tags.
            Gauge.builder(
                            "st_group_usage_statistics_last_success_timestamp_seconds",
                            metrics,
                            UsageMetrics::readLastSuccessEpochSeconds)
                    .description("Unix time at which the exported group usage statistics were last"
                            + " computed successfully")
                    .register(registry);
        };
    }

    private static void builtInMemberCount(
            MeterRegistry registry,
            UsageMetrics<GroupUsageStatistics> metrics,
            String groupName,
            ToDoubleFunction<GroupUsageStatistics> extractor) {
        gauge(registry, metrics,
                "st_group_builtin_member_count",
                "Member count of one of the four built-in groups every instance has",
                extractor,
                TAG_GROUP, groupName);
    }

    /**
     * All five buckets share st_group_member_size_count and are told apart by the bucket tag, the
     * same key the reach buckets use under their own metric name.
     */
    private static void memberSizeBucket(
            MeterRegistry registry,
            UsageMetrics<GroupUsageStatistics> metrics,
            String bucket,
            ToDoubleFunction<GroupUsageStatistics> extractor) {
        gauge(registry, metrics,
                "st_group_member_size_count",
                "Number of visible groups (other than the four built-ins) whose member count falls"
                        + " in this bucket",
                extractor,
                TAG_BUCKET, bucket);
    }

    /**
     * Adapts an Optional-returning extractor to the double a gauge needs: a present 4 becomes 4.0
     * and an absent distribution becomes NaN.
     */
    private static void reachBucket(
            MeterRegistry registry,
            UsageMetrics<GroupUsageStatistics> metrics,
            String bucket,
            Function<GroupUsageStatistics, Optional<Long>> extractor) {
        gauge(registry, metrics,
                "st_group_dataroom_reach_count",
                "Number of visible groups whose distinct-dataroom reach falls in this bucket,"
                        + " skipped when the instance has no SecuRooms license",
                statistics -> extractor.apply(statistics)
                        .map(Long::doubleValue)
                        .orElse(Double.NaN),
                TAG_BUCKET, bucket);
    }

    /**
     * Tags alternate key and value, so each caller passes a key followed by its value; Micrometer
     * rejects an odd number of tag strings.
     */
    private static void gauge(
            MeterRegistry registry,
            UsageMetrics<GroupUsageStatistics> metrics,
            String name,
            String description,
            ToDoubleFunction<GroupUsageStatistics> extractor,
            String... tags) {
        // The holder is the gauge's state object and read applies the extractor on each sample;
        // Micrometer keeps only a weak reference to that object, and the Spring singleton holds
        // the strong one.
        Gauge.builder(name, metrics, usageMetrics -> usageMetrics.read(extractor))
                .description(description)
                .tags(tags)
                .register(registry);
    }
}
