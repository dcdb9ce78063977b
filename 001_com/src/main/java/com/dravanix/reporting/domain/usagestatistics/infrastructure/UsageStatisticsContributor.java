/*
 * A named step that recomputes one area's usage statistics when its caller runs it.
 */
package com.dravanix.reporting.domain.usagestatistics.infrastructure;

public record UsageStatisticsContributor(String name, Runnable action) {

    public static UsageStatisticsContributor of(String name, Runnable action) {
        return new UsageStatisticsContributor(name, action);
    }

    public void contribute() {
        action.run();
    }
}
