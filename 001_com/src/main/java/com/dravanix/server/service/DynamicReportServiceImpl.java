/*
 * Routes each report request to the manager for that report: a private builder packs the arguments
 * into a ReportRequestTransferObject, the manager's createReport builds a CachedReportObject, and
 * a public method renders it as HTML, PDF or CSV. Most builds run inside
 * reportBuildGuard.withPermit, and rendering usually happens after the permit is returned. The
 * user activity methods keep rendering inside the permit too, and usage reports are built without
 * it. HTML previews are bounded by row limits or page-size clamps, while exports pass
 * Integer.MAX_VALUE. Every public method is gated by a PreAuthorize authority check.
 */
package com.dravanix.server.service;

import com.dravanix.config.application.LoadConfigService;
import com.dravanix.model.IUser;
import com.dravanix.server.manager.report.ReportBuildGuard;
import com.dravanix.server.manager.report.activity.UserActivityReportManager;
import com.dravanix.server.manager.report.caching.CachedReportObject;
import com.dravanix.server.manager.report.delivery.download.DeliveryDownloadProtocolReportData;
import com.dravanix.server.manager.report.delivery.download.DeliveryDownloadProtocolReportManager;
import com.dravanix.server.manager.report.delivery.filtered.DeliveryReportData;
import com.dravanix.server.manager.report.delivery.filtered.DeliveryReportManager;
import com.dravanix.server.manager.report.delivery.monthly.DeliveryMonthlyReportManager;
import com.dravanix.server.manager.report.generic.AbstractReportManager;
import com.dravanix.server.manager.report.generic.ReportDateRangeFilters;
import com.dravanix.server.manager.report.generic.ReportRequestTransferObject;
import com.dravanix.server.manager.report.usage.UsageReportManager;
import com.dravanix.server.manager.report.users.UsersReportManager;
import com.dravanix.server.util.ReportUtil;
import com.dravanix.service.IAbstractReportManager;
import com.dravanix.service.ICachedReportObject;
import com.dravanix.service.IReportColumnMetadata;

import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.util.List;
import java.util.Locale;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.data.domain.Pageable;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Component;

/**
 * Implements the dynamic report service by means of the manager classes responsible for each of the reports.<br>
 *
 * Reports are as follows:<br>
 *
 * - Usage reports<br>
 * - User reports<br>
 * - Delivery reports<br>
 * - Monthly delivery reports<br>
 * - User activity reports<br>
 * - Delivery download protocol reports<br>
 *
 */
@Component("dynamicReportService")
@Log4j2
public class DynamicReportServiceImpl extends DefaultDynamicReportServiceImpl {

    /**
     * Max number of rows a screen report is allowed to return. WebUI reports are
     * printed to a string, so the number of rendered rows is bounded.
     */
    public static final int MAX_HTML_PREVIEW_ENTRIES = 5_000;

    /**
     * Maximum number of table rows rendered in a single HTML page.
     */
    public static final int MAX_HTML_PAGE_SIZE = 500;

    /**
     * Page size used when generating CSV/PDF exports of the delivery report.
     */
    public static final int REPORT_PAGE_SIZE = 1_000;

    /**
     * Built-in default for how far back the monthly delivery report may reach.
     * Used when {@code dravanix.report.monthly.maxMonths} is unset.
     */
    static final int DEFAULT_MAX_REPORT_MONTHS = 60;

    /**
     * Auto wired member for the usage report manager.
     */
    @Autowired
    private UsageReportManager usageReportManager;

    /**
     * Auto wired member for the delivery report manager.
     */
    @Autowired
    private DeliveryReportManager deliveryReportManager;

    /**
     * Auto wired member for the users report manager.
     */
    @Autowired
    private UsersReportManager usersReportManager;

    /**
     * Auto wired member for the delivery monthly report manager.
     */
    @Autowired
    private DeliveryMonthlyReportManager deliveryMonthlyReportManager;

    /**
     * Auto wired member for the user activity report manager.
     */
    @Autowired
    private UserActivityReportManager userActivityReportManager;

    /**
     * Auto wired member for the download protocol report manager.
     */
    @Autowired
    private DeliveryDownloadProtocolReportManager deliveryDownloadProtocolReportManager;

    /**
     * Auto wired member for the message source.
     */
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;

    /**
     * Auto wired member for the configuration loader.
     */
    @Autowired
    private LoadConfigService loadConfigService;

    /**
     * Guard through which report builds are run.
     */
    @Autowired
    private ReportBuildGuard reportBuildGuard;

    /**
     * Builds the monthly delivery report through the shared clamping builder and renders it to a
     * string; the PDF and CSV variants differ only in the rendering call.
     */
    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public String createDeliveryMonthlyReportHTML(long startDate, final long endDate,
            final java.util.Locale locale, String sortingDirection, String columnToBeSorted) {
        CachedReportObject report = createDeliveryMonthlyReport(startDate, endDate, locale, sortingDirection, columnToBeSorted);
        return deliveryMonthlyReportManager.createHTMLReport(report);
    }

    /**
     * Resolves the sort direction string against the message source in the caller's locale, then
     * clamps the date range and builds the report with no user, mask or page in the request.
     */
    private CachedReportObject createDeliveryMonthlyReport(long startDate, long endDate, java.util.Locale locale,
            String sorting, String orderBy) {
        final boolean sortingAsc = ReportUtil.isSortingAscending(sorting, messageSource, locale);
        // Order matters: the end date is capped first, and the start date is then clamped relative
        // to that capped end, so the allowed span is measured back from the effective end rather
        // than the requested one.
        endDate = clampEndDateToCurrentMonth(endDate);
        startDate = clampStartDateToConfiguredMaxMonths(startDate, endDate);
        ReportRequestTransferObject rptRequest = new ReportRequestTransferObject(null, startDate, endDate, null,
                Boolean.valueOf(sortingAsc), orderBy, null, locale, null, null, null, messageSource, null);
        // Only the build runs under the guard's permit; the public callers render after withPermit
        // has returned.
        return reportBuildGuard.withPermit(() -> deliveryMonthlyReportManager.createReport(rptRequest));
    }

    /**
     * Caps the requested end date to the last millisecond of the current month.
     */
    private long clampEndDateToCurrentMonth(long endDate) {
        // Uses the JVM default zone, so month boundaries follow the server's local calendar.
        ZoneId zone = ZoneId.systemDefault();
        // Moves one month ahead, snaps to day 1 at local start of day and subtracts 1 ms, so for
        // any instant during a month the cap is 23:59:59.999 on that month's last day; Math.min
        // leaves earlier end dates unchanged.
        long endOfCurrentMonth = Instant.now().atZone(zone).plusMonths(1).toLocalDate()
                .withDayOfMonth(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1L;
        return Math.min(endDate, endOfCurrentMonth);
    }

    /**
     * Clamps the requested start date to at most {@code dravanix.report.monthly.maxMonths}
     * months (default {@link #DEFAULT_MAX_REPORT_MONTHS} months, at least 1) before the
     * selected end date. The setting is read on every request.
     */
    private long clampStartDateToConfiguredMaxMonths(long startDate, long endDate) {
        // A configured value of 0 or below is raised to 1, so the window is always at least one
        // month; with the default of 60, the earliest allowed start is the same local day and time
        // 60 months before the end.
        int maxMonths = Math.max(1, loadConfigService.loadValueIntPrimitiveOrDefault(
                "dravanix.report.monthly.maxMonths", DEFAULT_MAX_REPORT_MONTHS));
        ZoneId zone = ZoneId.systemDefault();
        // minusMonths keeps the local time and moves the day back to the target month's last day
        // when that month is shorter, e.g. a 31st becomes the 30th; withLaterOffsetAtOverlap picks
        // the later offset when that local time is ambiguous at a daylight-saving overlap.
        long earliest = Instant.ofEpochMilli(endDate).atZone(zone)
                .minusMonths(maxMonths).withLaterOffsetAtOverlap().toInstant().toEpochMilli();
        // A start at or after earliest, including one after the end date, passes through
        // untouched; only starts that are too early are moved and logged.
        if (startDate < earliest) {
            log.warn("Monthly delivery report range clamped to the configured maximum of {} months "
                    + "(requested start {}, effective start {}, end {})", maxMonths, startDate, earliest, endDate);
            return earliest;
        }
        return startDate;
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createDeliveryMonthlyReportPDF(long startDate, long endDate, java.util.Locale locale, String sortingDirection,
            String columnToBeSorted, OutputStream os) {
        CachedReportObject report = createDeliveryMonthlyReport(startDate, endDate, locale, sortingDirection, columnToBeSorted);
        deliveryMonthlyReportManager.createPDFReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createDeliveryMonthlyReportCSV(long startDate, final long endDate, final java.util.Locale locale, String sortingDirection,
            String columnToBeSorted, OutputStream os) {
        CachedReportObject report = createDeliveryMonthlyReport(startDate, endDate, locale, sortingDirection, columnToBeSorted);
        deliveryMonthlyReportManager.createCSVReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public String createDeliveryReportHTMLPaginated(List<String> userEmails, long startDate, long endDate, Locale locale,
            int pageNumber, int pageSize, int totalEntriesCount) {
        // Math.clamp bounds the page size to 1..MAX_HTML_PAGE_SIZE, so 0 becomes 1 and 2000
        // becomes 500, and a negative page number becomes 0 below; the clamped size is also passed
        // as maxEntries, so the build returns at most one page of rows.
        int safePageSize = Math.clamp(pageSize, 1, MAX_HTML_PAGE_SIZE);
        CachedReportObject report = createDeliveryReportPaginated(userEmails, startDate, endDate, locale,
                Math.max(pageNumber, 0), safePageSize, safePageSize);
        // The total row count is supplied by the caller rather than recomputed here; it is stored
        // only when the manager returned a DeliveryReportData and is ignored otherwise.
        if (report instanceof DeliveryReportData deliveryReport) {
            deliveryReport.setPrecomputedRowCount(totalEntriesCount);
        }
        return deliveryReportManager.createHTMLReport(report);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int getDeliveryReportTotalEntriesCount(long startDate, long endDate, int pageSize, List<String> userEmails) {
        // Wraps the two dates in ReportDateRangeFilters and asks the manager for the row count;
        // unlike the report builders, this takes no guard permit.
        ReportDateRangeFilters dateFilters = new ReportDateRangeFilters(startDate, endDate);
        return deliveryReportManager.getReportRowCountByDateRange(dateFilters, userEmails);
    }

    /**
     * Always starts at page 0; the exports call it with REPORT_PAGE_SIZE rows per page and
     * Integer.MAX_VALUE as the entry limit.
     */
    private CachedReportObject createDeliveryReport(List<String> users, long startDate, long endDate,
            java.util.Locale locale, int defaultPageSize, int maxEntries) {
        return createDeliveryReportPaginated(users, startDate, endDate, locale, 0, defaultPageSize, maxEntries);
    }

    private CachedReportObject createDeliveryReportPaginated(List<String> users, long startDate, long endDate,
            java.util.Locale locale, int pageNumber, int pageSize, int maxEntries) {
        // Spring Data's Pageable.ofSize rejects sizes below 1, and withPage rejects negative page
        // numbers, with IllegalArgumentException; the HTML path clamps both values before calling
        // here.
        Pageable pageable = Pageable.ofSize(pageSize).withPage(pageNumber);
        // The user list, the pageable and maxEntries all reach the manager inside the request
        // object.
        ReportRequestTransferObject rptRequest = new ReportRequestTransferObject(null, startDate, endDate,
                null, null, null, null, locale, users, null, null, messageSource, null, pageable, maxEntries, false);
        return reportBuildGuard.withPermit(() -> deliveryReportManager.createReport(rptRequest));
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createDeliveryReportPDF(final List<String> userEmails, final long startDate, final long endDate, final java.util.Locale locale, String sortingDirection,
            String columnToBeSorted, OutputStream os) {
        CachedReportObject report = createDeliveryReport(userEmails, startDate, endDate, locale, REPORT_PAGE_SIZE, Integer.MAX_VALUE);
        deliveryReportManager.createPDFReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createDeliveryReportCSV(List<String> userEmails, long startDate, long endDate, java.util.Locale locale,String sortingDirection,
                                        String columnToBeSorted, OutputStream os) {
        // Measures build plus CSV writing with nanoTime, so wall-clock adjustments do not skew the
        // elapsed time.
        long startTime = System.nanoTime();

        int maxEntries = Integer.MAX_VALUE;
        CachedReportObject report = createDeliveryReport(userEmails, startDate, endDate, locale, REPORT_PAGE_SIZE, maxEntries);
        deliveryReportManager.createCSVReport(report, os);

        long timeElapsed = System.nanoTime() - startTime;
        // Integer division truncates: 125 000 000 000 ns gives 125 000 ms and 2 minutes.
        long timeElapsedMs = timeElapsed/1000000;
        long timeElapsedMin = timeElapsedMs/60000;
        log.info("Time to create CSV report: {} ms, in minutes {}, maxEntries: {}", timeElapsedMs, timeElapsedMin, maxEntries);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public String createUsageReportHTML(IUser user, long startDate, long endDate, java.util.Locale locale) {
        CachedReportObject report = createUsageReport(user, startDate, endDate, locale);
        return usageReportManager.createHTMLReport(report);
    }

    /**
     * Usage reports are scoped to the given user, and this builder calls the manager directly
     * without going through reportBuildGuard.
     */
    private CachedReportObject createUsageReport(IUser user, long startDate, long endDate, java.util.Locale locale) {
        ReportRequestTransferObject rptRequest = new ReportRequestTransferObject(user, startDate, endDate, null,
                null, null, null, locale, null, null, null, messageSource, null);
        return usageReportManager.createReport(rptRequest);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public void createUsageReportPDF(IUser user, long startDate, long endDate, java.util.Locale locale,
            OutputStream os) {
        CachedReportObject report = createUsageReport(user, startDate, endDate, locale);
        usageReportManager.createPDFReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_UI_USER')")
    public void createUsageReportCSV(IUser user, long startDate, long endDate, java.util.Locale locale,
            OutputStream os) {
        CachedReportObject report = createUsageReport(user, startDate, endDate, locale);
        usageReportManager.createCSVReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public String createUsersReportHTML(String userFilter, java.util.Locale locale, Boolean showHomeDirs) {
        // The HTML preview caps the user list at MAX_HTML_PREVIEW_ENTRIES, while the PDF and CSV
        // variants pass Integer.MAX_VALUE.
        CachedReportObject report = createUsersReport(userFilter, locale, showHomeDirs, MAX_HTML_PREVIEW_ENTRIES);
        return usersReportManager.createHTMLReport(report);
    }

    private CachedReportObject createUsersReport(String userMask, java.util.Locale locale, Boolean showUserHomeDirs,
            int maxEntries) {
        // The users report carries no date range, so both dates are 0; the user mask, the
        // home-directory flag and maxEntries are passed through to the manager.
        ReportRequestTransferObject rptRequest = new ReportRequestTransferObject(null, 0L, 0L, userMask, null, null,
                showUserHomeDirs, locale, null, null, null, messageSource, null, maxEntries);
        return reportBuildGuard.withPermit(() -> usersReportManager.createReport(rptRequest));
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createUsersReportPDF(String userFilter, java.util.Locale locale, Boolean showHomeDirs,
            OutputStream os) {
        CachedReportObject report = createUsersReport(userFilter, locale, showHomeDirs, Integer.MAX_VALUE);
        usersReportManager.createPDFReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createUsersReportCSV(String userFilter, java.util.Locale locale, Boolean showHomeDirs,
            OutputStream os) {
        CachedReportObject report = createUsersReport(userFilter, locale, showHomeDirs, Integer.MAX_VALUE);
        usersReportManager.createCSVReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public String createUserActivityReportHTML(java.util.Locale locale) {
        // Here the permit covers both building and HTML rendering, because the build call sits
        // inside the lambda handed to withPermit.
        return reportBuildGuard.withPermit(() -> userActivityReportManager
                .createHTMLReport(createUserActivityReport(locale, MAX_HTML_PREVIEW_ENTRIES)));
    }

    private CachedReportObject createUserActivityReport(java.util.Locale locale, int maxEntries) {
        // The range 0 to Long.MAX_VALUE spans every non-negative epoch-millisecond timestamp, so
        // the dates do not narrow the activity data.
        ReportRequestTransferObject rptRequest = new ReportRequestTransferObject(null, 0L, Long.MAX_VALUE, null, null,
                null, null, locale, null, null, null, messageSource, null, maxEntries);
        return userActivityReportManager.createReport(rptRequest);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createUserActivityReportPDF(java.util.Locale locale, OutputStream os) {
        // The lambda returns null only to fit the value-returning form that withPermit accepts;
        // the PDF is written to os while the permit is held.
        reportBuildGuard.withPermit(() -> {
            userActivityReportManager.createPDFReport(createUserActivityReport(locale, Integer.MAX_VALUE), os);
            return null;
        });
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createUserActivityReportCSV(java.util.Locale locale, OutputStream os) {
        reportBuildGuard.withPermit(() -> {
            userActivityReportManager.createCSVReport(createUserActivityReport(locale, Integer.MAX_VALUE), os);
            return null;
        });
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public String createDeliveryDownloadProtocolReportHTML(List<String> userEmails, java.util.Locale locale) {
        // The preview row limit is applied after the build, inside
        // createDeliveryDownloadProtocolReport.
        CachedReportObject report = createDeliveryDownloadProtocolReport(userEmails, MAX_HTML_PREVIEW_ENTRIES, locale);
        return deliveryDownloadProtocolReportManager.createHTMLReport(report);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createDeliveryDownloadProtocolReportPDF(List<String> userEmails, java.util.Locale locale, OutputStream os) {
        CachedReportObject report = createDeliveryDownloadProtocolReport(userEmails, Integer.MAX_VALUE, locale);
        deliveryDownloadProtocolReportManager.createPDFReport(report, os);
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public void createDeliveryDownloadProtocolReportCSV(List<String> userEmails, java.util.Locale locale, OutputStream os) {
        CachedReportObject report = createDeliveryDownloadProtocolReport(userEmails, Integer.MAX_VALUE, locale);
        deliveryDownloadProtocolReportManager.createCSVReport(report, os);
    }

    private CachedReportObject createDeliveryDownloadProtocolReport(List<String> userEmails, int maxEntries, java.util.Locale locale) {
        // Like the activity report, the range covers all time, and maxEntries is not part of this
        // request.
        ReportRequestTransferObject rptRequest = new ReportRequestTransferObject(null, 0L, Long.MAX_VALUE, null, null,
                null, null, locale, userEmails, null, null, messageSource, null);
        CachedReportObject report = reportBuildGuard.withPermit(() -> deliveryDownloadProtocolReportManager.createReport(rptRequest));
        // The limit is set on the built report object rather than on the request, and only when it
        // is a DeliveryDownloadProtocolReportData; other result types are returned without a limit
        // being set.
        if (report instanceof DeliveryDownloadProtocolReportData downloadReport) {
            downloadReport.setMaxEntries(maxEntries);
        }
        return report;
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public String createReportHTML(IAbstractReportManager abstractReportManager, java.util.Locale locale, int pageNumber,
            IReportColumnMetadata columnToSort, boolean ascending, final long startDate, final long endDate) {
        // Generic HTML path: the page size comes from the manager's default, and the page number
        // is used as given, so a negative value makes withPage throw.
        Pageable pageable = Pageable.ofSize(abstractReportManager.getDefaultPageSize()).withPage(pageNumber);
        // The cast throws ClassCastException for any IAbstractReportManager implementation that
        // does not extend AbstractReportManager; the manager builds its own request with the flag
        // set to false.
        AbstractReportManager reportManager = (AbstractReportManager) abstractReportManager;
        ReportRequestTransferObject rptRequest = reportManager.createReportRequestTransferObject(locale, pageable, false, columnToSort, ascending, startDate, endDate);
        return abstractReportManager.createHTMLReport(reportBuildGuard.withPermit(() -> reportManager.createReport(rptRequest)));
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public ICachedReportObject createReportCSV(IAbstractReportManager abstractReportManager, java.util.Locale locale,
            OutputStream os, IReportColumnMetadata columnToSort, boolean ascending, final long startDate, final long endDate) {

        // Sizes a single page to the manager's current row count so that page 0 holds every row;
        // Math.max keeps the size at 1 for an empty report, because Pageable.ofSize(0) would
        // throw.
        int defaultPageSize = Math.max(1, abstractReportManager.getReportRowCount());
        Pageable pageable = Pageable.ofSize(defaultPageSize).withPage(0);
        AbstractReportManager reportManager = (AbstractReportManager) abstractReportManager;
        // Apart from the pageable, the only difference from the request built in createReportHTML
        // is the flag passed as true.
        ReportRequestTransferObject rptRequest = reportManager.createReportRequestTransferObject(locale, pageable, true, columnToSort, ascending, startDate, endDate);
        ICachedReportObject reportObject = reportBuildGuard.withPermit(() -> reportManager.createReport(rptRequest));
        // CSV writing happens after the permit is returned, and the built report is also handed
        // back to the caller.
        reportManager.createCSVOfPaginatedReport(reportObject, os);
        return reportObject;
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int getReportRowCount(IAbstractReportManager abstractReportManager) {
        // Plain delegation to the manager, like getReportTotalPageCount below; neither takes a
        // guard permit.
        return abstractReportManager.getReportRowCount();
    }

    @Override
    @PreAuthorize("hasAuthority('ROLE_USER_ADMIN')")
    public int getReportTotalPageCount(IAbstractReportManager abstractReportManager, long startDate, long endDate) {
        return abstractReportManager.getReportTotalPageCount(startDate, endDate);
    }

    /**
     * Package-private setter that replaces the autowired guard for all later builds.
     */
    void setReportBuildGuard(ReportBuildGuard reportBuildGuard) {
        this.reportBuildGuard = reportBuildGuard;
    }
}
