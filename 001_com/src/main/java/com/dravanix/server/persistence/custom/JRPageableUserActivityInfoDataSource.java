/*
 * Reads the user activity rows page by page from the user repository while the report fills.
 */
package com.dravanix.server.persistence.custom;

import com.dravanix.server.info.UserActivityInfo;
import com.dravanix.server.manager.report.activity.UserActivityReportData;
import com.dravanix.server.manager.report.generic.PageableReportDataSource;

import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Slice;

/**
 * Supplies user activity rows to a paged report data source: the base class gets the first
 * Pageable and maxEntries, and fetch answers each Pageable it is asked for with one Slice from the
 * repository held by the report data, so rows are read a slice at a time.
 */
public class JRPageableUserActivityInfoDataSource extends PageableReportDataSource<UserActivityInfo> {

    private final UserActivityReportData report;

    public JRPageableUserActivityInfoDataSource(UserActivityReportData report, Pageable pageable, int maxEntries) {
        super(pageable, maxEntries);
        this.report = report;
    }

    @Override
    protected Slice<UserActivityInfo> fetch(Pageable pageable) {
        return report.getUserActivityInfoRepository().getUserInfoReportData(pageable);
    }
}
