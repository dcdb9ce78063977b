/*
 * Re-declares each public export and page-count method of AbstractReportManager only to put
 * @RequireGlobalReportAccess on the method as well as on the class. Every override calls the
 * superclass unchanged, so behavior matches the base class apart from whatever that annotation
 * triggers.
 */
package com.dravanix.server.manager.report.generic;

import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.service.ICachedReportObject;

import java.io.OutputStream;

@RequireGlobalReportAccess
public abstract class GlobalReportManager extends AbstractReportManager {

  @Override
  @RequireGlobalReportAccess
  public String createHTMLReport(ICachedReportObject object) {
    return super.createHTMLReport(object);
  }

  @Override
  @RequireGlobalReportAccess
  public void createPDFReport(CachedReportObject object, OutputStream outputStream) {
    super.createPDFReport(object, outputStream);
  }

  @Override
  @RequireGlobalReportAccess
  public void createCSVReport(ICachedReportObject object, OutputStream outputStream) {
    super.createCSVReport(object, outputStream);
  }

  @Override
  @RequireGlobalReportAccess
  public void createCSVOfPaginatedReport(ICachedReportObject object, OutputStream outputStream) {
    super.createCSVOfPaginatedReport(object, outputStream);
  }

  /**
   * A subclass that overrides this method, as the activity report manager does, replaces this
   * annotated declaration with its own.
   */
  @Override
  @RequireGlobalReportAccess
  public int getReportTotalPageCount(long startDate, long endDate) {
    return super.getReportTotalPageCount(startDate, endDate);
  }

  @Override
  @RequireGlobalReportAccess
  public int getReportTotalPageCount(long startDate, long endDate, int pageSize) {
    return super.getReportTotalPageCount(startDate, endDate, pageSize);
  }
}
