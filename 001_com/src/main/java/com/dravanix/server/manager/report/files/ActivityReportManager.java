/*
 * Supplies the activity report to the shared report pipeline. createReport wraps a request in an
 * ActivityReportData built with the activity service and message source. createDataSource later
 * turns that same object's record list into the bean data source that the fill reads. Row and page
 * counts come from the activity service, either over all activities or within the request's date
 * range.
 */
package com.dravanix.server.manager.report.files;

import com.dravanix.reporting.domain.activity.application.ActivityReportService;
import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.generic.GlobalReportManager;
import com.dravanix.server.manager.report.generic.ReportDateRangeFilters;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.webui.reportmetadata.ActivityReportMetadataUtilImpl;

import java.util.List;

import lombok.Getter;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@RequireGlobalReportAccess
public class ActivityReportManager extends GlobalReportManager {
  private ActivityReportService activityReportService;
  @Getter
  private ActivityReportTemplate reportTemplate;

  /**
   * Expects the object produced by createReport; any other ICachedReportObject fails the cast with
   * a ClassCastException.
   */
  @Override
  protected JRDataSource createDataSource(ICachedReportObject object) {
    List<ActivityReportDataRecord> activityReportDataItemList = ((ActivityReportData) object)
            .getActivityReportDataItemList();
    return new JRBeanCollectionDataSource(activityReportDataItemList);
  }

  @Override
  public CachedReportObject createReport(ReportRequestTransferObject reportRequestTransferObject) {
    return new ActivityReportData(reportRequestTransferObject, activityReportService, messageSource);
  }

  @Autowired
  public void setActivityReportService(ActivityReportService activityReportService) {
    this.activityReportService = activityReportService;
  }

  /**
   * The row count shown here is the count within the request's date range rather than across all
   * activities. The page count goes through the date-aware override below with the default page
   * size, not a page size from the request's pageable.
   */
  @Override
  protected void setDataInReportTemplate(ICachedReportObject object) {
    var startDate = ((CachedReportObject) object).getReportRequestTransferObject().getStartDate();
    var endDate = ((CachedReportObject) object).getReportRequestTransferObject().getEndDate();
    getReportTemplate().setDataInReportTemplate(null,
            null,
            ((CachedReportObject) object).getReportRequestTransferObject().getLocale(),
            (int) getReportRowCountByDateRange(new ReportDateRangeFilters(startDate,
                    endDate)),
            object.getCurrentPage(),
            getReportTotalPageCount(startDate, endDate));
  }

  @Override
  protected List<DynamicReportColumnDefinitionMetaData> getMetaData() {
    return ActivityReportMetadataUtilImpl.createColumnMetadata();
  }

  @Override
  public int getReportRowCount() {
    return (int) activityReportService.getActivitiesCount();
  }

  @Override
  public long getReportRowCountByDateRange(ReportDateRangeFilters reportDateRangeFilters) {
    return activityReportService.getActivitiesCountByDateRange(reportDateRangeFilters);
  }

  /**
   * A zero start or end date falls back to the inherited count over all activities. Otherwise, 120
   * activities in range with the default page size of 50 give ceil(120 / 50.0) = 3 pages, and 0
   * activities give 0 pages.
   */
  @Override
  public int getReportTotalPageCount(long startDate, long endDate) {
    if (startDate == 0 || endDate == 0) {
      return super.getReportTotalPageCount(startDate, endDate);
    }
    return (int) Math.ceil((double) getReportRowCountByDateRange(new ReportDateRangeFilters(startDate,
            endDate)) / getDefaultPageSize());
  }

  @Autowired
  public void setReportTemplate(ActivityReportTemplate reportTemplate) {
    this.reportTemplate = reportTemplate;
  }
}
