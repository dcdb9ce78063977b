/*
 * Source of the installation-wide data room usage statistics.
 */
package com.dravanix.reporting.domain.dataroomusage.model;

public interface UsageStatistics {

    DataroomUsageStatistics compute();
}
