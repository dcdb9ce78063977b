package com.dravanix.reporting.domain.usagestatistics.infrastructure;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import com.dravanix.IntegrationTest;

import io.micrometer.core.instrument.MeterRegistry;

import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Once the program has started, the data-room and group usage gauges report the statistics their
 * contributors computed instead of NaN.
 */
class UsageStatisticsGaugesTest extends IntegrationTest {

    @Autowired
    private MeterRegistry meterRegistry;

    @Test
    void theDataroomAndGroupUsageGaugesReportNumbers() {
        await().atMost(Duration.ofSeconds(30)).untilAsserted(() -> {
            assertThat(meterRegistry.get("st_dataroom_count").tags("state", "active", "e2ee", "false").gauge().value()).isNotNaN();
            assertThat(meterRegistry.get("st_group_builtin_member_count").tag("group", "root").gauge().value()).isNotNaN();
        });
    }
}
