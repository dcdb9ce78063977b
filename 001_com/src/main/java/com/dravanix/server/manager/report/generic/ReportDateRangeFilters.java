/*
 * The period a report counts over, in epoch milliseconds; 0 leaves that end open.
 */
package com.dravanix.server.manager.report.generic;

public record ReportDateRangeFilters(long startDate, long endDate) {
}
