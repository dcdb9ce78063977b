/*
 * The file activity report: one page of activities of the requested period, in the requested order,
 * read when the report is built.
 */
package com.dravanix.server.manager.report.files;

import com.dravanix.reporting.domain.activity.application.ActivityReportService;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.ReportDateRangeFilters;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;

import java.util.List;

import lombok.Getter;

import org.springframework.context.MessageSource;

public class ActivityReportData extends CachedReportObject {

    private final ActivityReportService activityReportService;
    private final MessageSource messageSource;
    @Getter
    private List<ActivityReportDataRecord> activityReportDataItemList;

    public ActivityReportData(ReportRequestTransferObject request, ActivityReportService activityReportService, MessageSource messageSource) {
        super(request);
        this.activityReportService = activityReportService;
        this.messageSource = messageSource;
        load();
    }

    private void load() {
        var request = getReportRequestTransferObject();
        activityReportDataItemList = activityReportService.findActivities(
                new ReportDateRangeFilters(request.getStartDate(), request.getEndDate()), request.getPageable());
    }

    /** Re-reads the page in the order the translated sort asks for. */
    @Override
    public void sort() {
        load();
    }

    @Override
    public boolean isDataAvailable() {
        return !activityReportDataItemList.isEmpty();
    }
}
