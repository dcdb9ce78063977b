/*
 * Provides the shared request handling for global reports. Each subclass supplies an
 * IAbstractReportManager, an audit ReportType and overridable hooks for columns, default sorting
 * and the filename key. A GET resolves the sort column, direction and period and hands a
 * first-load model to the inherited handleDownload. A POST renders one HTML page through
 * IDynamicReportService, fetches row and page counts and builds the view model. CSV export streams
 * through the same service with the manager, and the audit hook reads the period back out of the
 * model. The base declares no mapping; concrete subclasses add @Controller and @RequestMapping.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.server.manager.report.RequireGlobalReportAccess;
import com.dravanix.service.DynamicReportColumnDefinitionMetaData;
import com.dravanix.service.IAbstractReportManager;
import com.dravanix.service.IDynamicReportService;
import com.dravanix.service.IReportColumnMetadata;
import com.dravanix.webui.controller.DRAVANIXModelAndView;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.springframework.context.MessageSource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@RequireGlobalReportAccess
public class GlobalReportController extends AbstractReportController {

    /**
     * These keys serve both as the map keys given to the view by getSortingDirections and as the
     * value compared with SORTING-DIRECTION-KEY to decide the direction.
     */
    private static final String SORTING_ASCENDING = "ASCENDING";
    private static final String SORTING_DESCENDING = "DESCENDING";
    /**
     * Substituted for absent request values because Map.ofEntries throws on null values.
     */
    private static final String EMPTY = "";


    private final IAbstractReportManager abstractReportManager;
    private final MessageSource messageSource;
    private final IDynamicReportService dynamicReportServiceImpl;
    /**
     * Fixed per subclass and used for every audit record this controller writes.
     */
    private final com.dravanix.reporting.audit.ReportType reportType;

    public GlobalReportController(IDynamicReportService dynamicReportServiceImpl,
                                  MessageSource messageSource,
                                  IAbstractReportManager abstractReportManager,
                                  com.dravanix.reporting.audit.ReportType reportType) {
        this.abstractReportManager = abstractReportManager;
        this.messageSource = messageSource;
        this.dynamicReportServiceImpl = dynamicReportServiceImpl;
        this.reportType = reportType;
    }

    @Override
    protected void auditGenerated(com.dravanix.server.manager.report.generic.ExportFormat format,
            HttpServletRequest request, java.util.Map<String, Object> model) {
        // Relies on the model holding Long values under startDate and endDate.
        // handleRequestInternal always puts Longs there via getDate; a model with other types
        // would fail the cast.
        recordGenerated(reportType, format,
                com.dravanix.reporting.audit.ReportParameters.none()
                        .withPeriod((Long) model.get("startDate"), (Long) model.get("endDate")));
    }

    @Override
    protected void createPdfContent(HttpServletRequest request, Locale locale, OutputStream os) {
        // Always throws UnsupportedOperationException, for every subclass.
        throw new UnsupportedOperationException("not implemented yet because it's not yet in scope.");
    }

    @Override
    protected void createCSVContent(HttpServletRequest request, Locale locale, OutputStream os) {
        // This variant ignores the request: it always uses the default column and direction and
        // passes 0L for both dates.
        dynamicReportServiceImpl
                .createReportCSV(abstractReportManager, locale, os,
                        getDefaultColumnToSort(), isDefaultSortingAscending(), 0L, 0L);
    }

    @Override
    protected void createCSVContent(HttpServletRequest request,
                                    Locale locale,
                                    OutputStream os,
                                    IReportColumnMetadata columnForSorting,
                                    boolean isAscending,
                                    long startDate,
                                    long endDate) {
        // Overload with an explicit sort column, direction and period, all forwarded unchanged to
        // the service.
        dynamicReportServiceImpl
                .createReportCSV(abstractReportManager, locale, os,
                        columnForSorting, isAscending, startDate, endDate);
    }

    @Override
    protected String getFilenamePrefix(Locale locale) {
        // The subclass supplies the message key and this method resolves it for the locale, e.g.
        // reports.global.securooms for the securooms report.
        return messageSource.getMessage(getFilenamePrefix(), null, locale);
    }

    /**
     * Messagesource key for getFilenamePrefix
     * @return key
     */
    protected String getFilenamePrefix() {
        return "";
    }

    /**
     * Base returns an empty list; subclasses override it with their report's column definitions.
     */
    protected List<DynamicReportColumnDefinitionMetaData> createColumnMetadata() {
        return List.of();
    }


    /**
     * Columns placed in the model as columnMetaData; a subclass that does not override this gets
     * an empty list.
     */
    protected List<DynamicReportColumnDefinitionMetaData> getSortingColumnsList() {
        return List.of();
    }


    /**
     * Must be overridden by any subclass whose GET or POST can arrive with a blank sort field, or
     * that exports CSV. getColumnForSorting and createCSVContent both call this method, and the
     * base throws IllegalStateException.
     */
    protected IReportColumnMetadata getDefaultColumnToSort() {
        throw new IllegalStateException("Please override this method in the specific controller");
    }


    /**
     * Base returns null for any key, so without an override a user-chosen column yields no sort
     * column.
     */
    protected IReportColumnMetadata getUserColumnToSort(String columnKeyName) {
        return null;
    }


    /**
     * Descending by default unless a subclass overrides this.
     */
    protected boolean isDefaultSortingAscending() {
        return false;
    }


    /**
     * Builds a new mutable map on each call, pairing both direction keys with their localized
     * labels.
     */
    private Map<String, String> getSortingDirections(Locale locale) {
        Map<String, String> map = new HashMap<>();
        map.put(SORTING_ASCENDING, messageSource.getMessage("report.fileAscending.jsp", null, locale));
        map.put(SORTING_DESCENDING, messageSource.getMessage("report.fileDescending.jsp", null, locale));
        return map;
    }

    /**
     * A null or whitespace-only field falls back to the default column, which throws in the base.
     * Any other value goes to the subclass lookup.
     */
    private IReportColumnMetadata getColumnForSorting(String columnForSortingField) {
        return columnForSortingField != null && !columnForSortingField.isBlank()
                ? getUserColumnToSort(columnForSortingField)
                : getDefaultColumnToSort();
    }

    /**
     * The caller computes the second argument as "key equals ASCENDING". Worked cases: ASCENDING
     * gives true, DESCENDING or any other non-blank text gives false, and null or blank gives
     * isDefaultSortingAscending.
     */
    private boolean isSortingAscending(String sortingDirectionKey, boolean isUserSorted) {
        return sortingDirectionKey != null && !sortingDirectionKey.isBlank()
                ? isUserSorted
                : isDefaultSortingAscending();
    }


    @GetMapping
    public ModelAndView handleRequestInternal(HttpServletRequest request,
                                              HttpServletResponse response,
                                              @RequestParam(value = "download", required = false) String downloadParam,
                                              @RequestParam(value = "SORTING-DIRECTION-KEY", required = false) String sortingDirectionKey,
                                              @RequestParam(value = "COLUMN-FOR-SORTING-FIELD", required = false) String columnForSortingField,
                                              @RequestParam(value = "STARTDATE", required = false) Long startDate,
                                              @RequestParam(value = "ENDDATE", required = false) Long endDate,
                                              Locale locale) throws IOException {

        // Absent dates become 0L rather than null, so the model and the audit cast always get
        // Longs.
        Long netStartDate = getDate(startDate);
        Long netEndDate = getDate(endDate);
        // Evaluated even on a plain page load, so a subclass without a default column fails here
        // before handleDownload runs.
        IReportColumnMetadata userColumnForSorting = getColumnForSorting(columnForSortingField);
        boolean isUserSortingAscending = isSortingAscending(sortingDirectionKey, SORTING_ASCENDING.equals(sortingDirectionKey));
        // Map.ofEntries is needed because the model has eleven entries, more than the ten Map.of
        // accepts. Every nullable value is replaced by EMPTY first.
        return handleDownload(request, response, downloadParam, locale,
                Map.ofEntries(
                        Map.entry("firstLoad", true),
                        Map.entry("sortingDirections", getSortingDirections(locale)),
                        Map.entry("columnMetaData", getSortingColumnsList()),
                        Map.entry("sortingDirection", messageSource.getMessage("report.buttonOrder.jsp", null, locale)),
                        Map.entry("columnForSorting", messageSource.getMessage("report.buttonSortBy.jsp", null, locale)),
                        Map.entry("columnForSortingField", columnForSortingField != null ? columnForSortingField : EMPTY),
                        Map.entry("sortingDirectionKey", sortingDirectionKey != null ? sortingDirectionKey : EMPTY),
                        Map.entry("userColumnForSorting", userColumnForSorting != null ? userColumnForSorting : EMPTY),
                        Map.entry("isUserSortingAscending", isUserSortingAscending),
                        Map.entry("startDate", netStartDate),
                        Map.entry("endDate", netEndDate)
                ));

    }

    @PostMapping
    public ModelAndView handleRequestInternalPost(@RequestParam(value = "PAGENUMBER", required = false, defaultValue = "0") int pageNumber,
                                                  @RequestParam(value = "SORTING-ORDER", required = false) String sortingDirection,
                                                  @RequestParam(value = "SORTING-DIRECTION-KEY", required = false) String sortingDirectionKey,
                                                  @RequestParam(value = "COLUMN-TO-BE-SORTED", required = false) String columnForSorting,
                                                  @RequestParam(value = "COLUMN-FOR-SORTING-FIELD", required = false) String columnForSortingField,
                                                  @RequestParam(value = "STARTDATE", required = false) Long startDate,
                                                  @RequestParam(value = "ENDDATE", required = false) Long endDate,
                                                  @RequestParam(value = "GENERATE", required = false) String generate,
                                                  Locale locale) {
        Long netStartDate = getDate(startDate);
        Long netEndDate = getDate(endDate);
        IReportColumnMetadata userColumnForSorting = getColumnForSorting(columnForSortingField);
        boolean isUserSortingAscending = isSortingAscending(sortingDirectionKey, SORTING_ASCENDING.equals(sortingDirectionKey));
        // The incoming page number is treated as one-based: 1 gives index 0 and 3 gives index 2,
        // while 0 or negatives are held at 0. The model below still carries the raw pageNumber as
        // currentPage.
        String reportInHtml = dynamicReportServiceImpl.createReportHTML(
                abstractReportManager,
                locale,
                Math.max(0, pageNumber -1),
                userColumnForSorting,
                isUserSortingAscending,
                netStartDate, netEndDate);
        // The row count is requested from the manager without the period; the page count is
        // requested with it.
        int totalItems = dynamicReportServiceImpl.getReportRowCount(abstractReportManager);
        int totalPages = dynamicReportServiceImpl.getReportTotalPageCount(abstractReportManager, netStartDate, netEndDate);
        // Audited only when a GENERATE parameter is present, with any value.
        if (generate != null) {
            recordGenerated(reportType, com.dravanix.server.manager.report.generic.ExportFormat.HTML,
                    com.dravanix.reporting.audit.ReportParameters.none()
                            .withPeriod(netStartDate, netEndDate));
        }
        // Unlike the GET model, sortingDirection and columnForSorting here echo the request values
        // instead of localized button labels. This model also has no userColumnForSorting or
        // isUserSortingAscending entries.
        Map<String, Object> model = Map.ofEntries(
                Map.entry("firstLoad", false),
                Map.entry("sortingDirections", getSortingDirections(locale)),
                Map.entry("columnMetaData", getSortingColumnsList()),
                Map.entry("sortingDirection", sortingDirection != null ? sortingDirection : EMPTY),
                Map.entry("sortingDirectionKey", sortingDirectionKey != null ? sortingDirectionKey : EMPTY),
                Map.entry("columnForSorting", columnForSorting != null ? columnForSorting : EMPTY),
                Map.entry("columnForSortingField", columnForSortingField != null ? columnForSortingField : EMPTY),
                Map.entry("reportInHtml", reportInHtml),
                Map.entry("currentPage", pageNumber),
                Map.entry("totalPages", totalPages),
                Map.entry("totalItems", totalItems),
                Map.entry("startDate", netStartDate),
                Map.entry("endDate", netEndDate)
        );
        return new DRAVANIXModelAndView(this, "items", model);
    }

    @NotNull
    protected Long getDate(Long date) {
        if (date != null) {
            return convertDate(date);
        }
        return 0L;
    }
}
