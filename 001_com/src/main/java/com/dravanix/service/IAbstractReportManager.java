/*
 * A report manager as the report service and controllers see it: HTML rendering plus row and page counts.
 */
package com.dravanix.service;

public interface IAbstractReportManager {

    String createHTMLReport(ICachedReportObject object);

    int getReportRowCount();

    int getDefaultPageSize();

    int getReportTotalPageCount(long startDate, long endDate);

    int getReportTotalPageCount(long startDate, long endDate, int pageSize);
}
