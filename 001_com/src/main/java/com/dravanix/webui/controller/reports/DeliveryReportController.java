/*
 * Serves the paginated delivery report. A GET returns either the first-load view or a file
 * download through the inherited handleDownload. A POST reads the period, a semicolon-separated
 * user filter and the paging values, and normalises them. It then counts the matching entries,
 * asks IDynamicReportService for one HTML page and returns that page with paging data in the
 * model. PDF and CSV exports read FILTER-1, STARTDATE, ENDDATE, SORTING-ORDER and
 * COLUMN-TO-BE-SORTED from the request again and stream straight into the given OutputStream.
 * Every path builds the filter list through userFilterOrEmpty and then
 * convertUserEmailStringToList, so the service never sees a null filter.
 */
package com.dravanix.webui.controller.reports;

import com.dravanix.service.IDynamicReportService;
import com.dravanix.webui.controller.DRAVANIXModelAndView;
import com.dravanix.webui.reportmetadata.DeliveryReportMetaDataUtilImpl;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller for the paginated delivery report.
 */

@Log4j2
@Controller
@RequestMapping("webui/reports/deliveryReport*")
public class DeliveryReportController extends AbstractReportController {

    private static final String DEFAULT_PAGE_SIZE = "50";

    /**
     * Resolved by bean name; it supplies the localized label used as the download file name.
     */
    @Autowired
    @Qualifier("messageSource")
    private MessageSource messageSource;

    @Autowired
    private IDynamicReportService dynamicReportService;

    /**
     * converts a given string with the format email1;email2;email3 into a list
     * of strings with trimmed emails
     */
    private List<String> convertUserEmailStringToList(String usersToBeReported) {
        // Precondition: the input is non-null, which userFilterOrEmpty guarantees. An empty filter
        // becomes an empty list, not a list holding one empty string, which split would otherwise
        // return.
        if (usersToBeReported.isEmpty()) {
            return Collections.emptyList();
        }
        // Each entry is trimmed, but empty entries are kept: " a; ;b" becomes [a, , b]. A trailing
        // ";" is dropped by split. The list returned by toList is unmodifiable.
        return Arrays.stream(usersToBeReported.split(";"))
                .map(String::trim)
                .toList();
    }

    /**
     * Null-safe access to the FILTER-1 value: null becomes the empty string and surrounding blanks
     * are removed, so the list builder and the audit record always get a non-null string.
     */
    private static String userFilterOrEmpty(String usersToBeReported) {
        return usersToBeReported == null ? "" : usersToBeReported.trim();
    }

    @Override
    protected void createPdfContent(HttpServletRequest request, Locale locale, OutputStream os) {
        // Export methods receive no bound parameters, so the filter and dates are read from the
        // raw request here.
        List<String> listOfPartialUserNames = convertUserEmailStringToList(userFilterOrEmpty(request.getParameter("FILTER-1")));
        Long from = getDate(request, "STARTDATE");
        Long to = getDate(request, "ENDDATE");
        // Sorting order and column go to the service as raw request strings, null if absent; this
        // controller does not check them.
        dynamicReportService.createDeliveryReportPDF(
                listOfPartialUserNames,
                from,
                to,
                locale,
                request.getParameter("SORTING-ORDER"),
                request.getParameter("COLUMN-TO-BE-SORTED"), os);
    }

    @Override
    protected void createCSVContent(HttpServletRequest request, Locale locale, OutputStream os) {
        List<String> listOfPartialUserNames = convertUserEmailStringToList(userFilterOrEmpty(request.getParameter("FILTER-1")));
        Long from = getDate(request, "STARTDATE");
        Long to = getDate(request, "ENDDATE");
        dynamicReportService.createDeliveryReportCSV(
                listOfPartialUserNames,
                from,
                to,
                locale,
                request.getParameter("SORTING-ORDER"),
                request.getParameter("COLUMN-TO-BE-SORTED"), os);
    }

    @Override
    protected String getFilenamePrefix(Locale locale) {
        return messageSource.getMessage("reports.global.delivery", null, locale);
    }

    @Override
    protected void auditGenerated(com.dravanix.server.manager.report.generic.ExportFormat format,
            HttpServletRequest request, java.util.Map<String, Object> model) {
        // The audit record stores the trimmed filter string, not the split list.
        recordGenerated(com.dravanix.reporting.audit.ReportType.DELIVERY, format,
                com.dravanix.reporting.audit.ReportParameters.none()
                        .withPeriod(getDate(request, "STARTDATE"), getDate(request, "ENDDATE"))
                        .withUserFilter(userFilterOrEmpty(request.getParameter("FILTER-1"))));
    }

    @GetMapping
    public ModelAndView handleRequestInternal(HttpServletRequest request,
                                              HttpServletResponse response,
                                              @RequestParam(value = "download", required = false) String downloadParam,
                                              Locale locale) throws IOException {
        // The first-load model carries no report HTML, but column metadata is supplied here as it
        // is on POST.
        return handleDownload(
                request,
                response,
                downloadParam,
                locale,
                Map.of("firstLoad", true,
                        "startDate", 0,
                        "endDate", 0L,
                        "columnMetaData", DeliveryReportMetaDataUtilImpl.createColumnMetadata())
        );
    }

    @PostMapping
    public ModelAndView handleRequestInternalPost(@RequestParam(value = "STARTDATE", required = false) Long startDate,
                                                  @RequestParam(value = "ENDDATE", required = false) Long endDate,
                                                  @RequestParam(value = "FILTER-1", required = false) String usersToBeReported,
                                                  @RequestParam(required = false, defaultValue = "0") Integer page,
                                                  @RequestParam(required = false, defaultValue = DEFAULT_PAGE_SIZE) Integer size,
                                                  @RequestParam(value = "GENERATE", required = false) String generate,
                                                  Locale locale) {
        Long convertedStartDate = convertDate(startDate);
        Long convertedEndDate = convertDate(endDate);
        String userEmails = userFilterOrEmpty(usersToBeReported);

        // Non-positive sizes fall back to 50 and larger ones are capped at 500, e.g. size 0 gives
        // 50, size 1000 gives 500, and size 120 stays 120.
        if (size <= 0) {
            size = Integer.parseInt(DEFAULT_PAGE_SIZE);
        }
        Integer normalizedPageSize = Math.min(size, 500);
        List<String> listOfUserEmails = convertUserEmailStringToList(userEmails);

        // Count total pages
        long startCount = System.currentTimeMillis();
        log.debug("Starting to get total pages for delivery report");

        // The count has to come before the page is built, because it bounds the page index below;
        // the capped page size is passed along as well.
        int totalItems = dynamicReportService.getDeliveryReportTotalEntriesCount(convertedStartDate, convertedEndDate, normalizedPageSize, listOfUserEmails);
        // Worked example: 120 items at 50 per page gives ceil(2.4) = 3 pages, and 0 items gives 0
        // pages.
        int totalPages = (int) Math.ceil((double) totalItems / normalizedPageSize);
        // Out-of-range pages are pulled into 0..totalPages-1, e.g. page 7 with 3 pages becomes 2
        // and page -1 becomes 0. With 0 pages the upper bound is held at 0, so clamp never gets
        // max below min, which would throw.
        Integer normalizedPage = Math.clamp(page, 0, Math.max(totalPages - 1, 0));

        long countTime = System.currentTimeMillis() - startCount;
        log.debug("Time to get total pages: {} ms", countTime);

        // Create HTML return
        long startHtml = System.currentTimeMillis();
        log.debug("Starting to create delivery report HTML");

        // The clamped page, the capped size and the totalItems from the count above all go to the
        // service.
        String reportInHtml = dynamicReportService.createDeliveryReportHTMLPaginated(
                listOfUserEmails,
                convertedStartDate,
                convertedEndDate,
                locale,
                normalizedPage,
                normalizedPageSize,
                totalItems
        );

        long htmlTime = System.currentTimeMillis() - startHtml;
        log.debug("Time to create report HTML: {} ms", htmlTime);

        // Only requests carrying a GENERATE parameter, with any value including empty, are
        // audited; other POSTs render without an audit entry.
        if (generate != null) {
            recordGenerated(com.dravanix.reporting.audit.ReportType.DELIVERY, com.dravanix.server.manager.report.generic.ExportFormat.HTML,
                    com.dravanix.reporting.audit.ReportParameters.none()
                            .withPeriod(convertedStartDate, convertedEndDate)
                            .withUserFilter(userEmails));
        }

        // Map.of rejects null values, which is one reason userEmails passes through
        // userFilterOrEmpty. The view receives the clamped page and capped size, not the values
        // the client asked for.
        Map<String, Object> model = Map.of(
                "columnMetaData", DeliveryReportMetaDataUtilImpl.createColumnMetadata(),
                "firstLoad", false,
                "userEmails", userEmails,
                "reportInHtml", reportInHtml,
                "startDate", convertedStartDate,
                "endDate", convertedEndDate,
                "currentPage", normalizedPage,
                "pageSize", normalizedPageSize,
                "totalItems", totalItems,
                "totalPages", totalPages
        );
        return new DRAVANIXModelAndView(this, "items", model);
    }
}
