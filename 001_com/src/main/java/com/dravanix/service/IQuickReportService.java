/*
 * Per-month delivery figures for the monthly delivery report.
 */
package com.dravanix.service;

import com.dravanix.info.IDeliveryReportInfo;

import java.util.List;

public interface IQuickReportService {

    /** One info per calendar month touched by the period, oldest first. */
    List<IDeliveryReportInfo> getMonthlyDeliveryReports(long startDate, long endDate);
}
